/*
 * Keeps a Blob's content in one byte array. Reads copy from it, writes replace or enlarge it, and
 * positions are 1-based as JDBC requires, each method subtracting one to index the array.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * Blob для Postgres над массивом байт, который растет при записи
 */
public class PgBlobCustom implements Blob {
    /**
     * Replaced, not modified in place, whenever setBytes must grow it, truncate cuts it or free
     * empties it. The constructor keeps the caller's array, so in-place writes reach that array.
     */
    private byte[] bytes;

    public PgBlobCustom(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) {
        // Turns the 1-based pos into an index and clips the end, so reading 10 bytes at pos 4 of a
        // 6-byte blob returns indexes 3 to 5, which is three bytes.
        int from = (int) pos - 1;
        return Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + length));
    }

    @Override
    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    @Override
    public long position(byte[] pattern, long start) {
        // Tries each start from index start-1 while the pattern still fits; a match at index 2
        // returns 3, and no match returns -1.
        for (int i = (int) start - 1; i + pattern.length <= bytes.length; i++) {
            if (Arrays.equals(bytes, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] data) {
        return setBytes(pos, data, 0, data.length);
    }

    @Override
    public int setBytes(long pos, byte[] data, int offset, int len) {
        int from = (int) pos - 1;
        // Grows the array only when the write runs past its end: writing 4 bytes at pos 5 of a
        // 6-byte blob grows it to 8. A gap past the old end stays zero-filled.
        if (bytes.length < from + len) {
            bytes = Arrays.copyOf(bytes, from + len);
        }
        System.arraycopy(data, offset, bytes, from, len);
        return len;
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void truncate(long len) {
        // Arrays.copyOf also lengthens the array with zeros when len exceeds the current length.
        bytes = Arrays.copyOf(bytes, (int) len);
    }

    @Override
    public void free() {
        bytes = new byte[0];
    }
}
