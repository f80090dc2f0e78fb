/*
 * Keeps a Clob's text in one String field that may be null. Readers treat null as empty through
 * text(), writes build a new String, and positions are 1-based.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Clob для Postgres над строкой (null допустим)
 */
public class PgClobCustom implements Clob {
    /**
     * Null both when built from null and after free(). getString returns it as stored, null
     * included, unlike the other readers.
     */
    private String value;

    public PgClobCustom(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }

    /**
     * Gives the text the readers work on, with null read as the empty string, so length() of a
     * null clob is 0.
     */
    private String text() {
        return value == null ? "" : value;
    }

    @Override
    public long length() {
        return text().length();
    }

    @Override
    public String getSubString(long pos, int length) {
        int from = (int) pos - 1;
        // Clips the end to the text, so 5 characters at pos 3 of "abcd" give "cd".
        return text().substring(from, Math.min(text().length(), from + length));
    }

    @Override
    public Reader getCharacterStream() {
        return new StringReader(text());
    }

    @Override
    public InputStream getAsciiStream() {
        // String.getBytes encodes characters outside US-ASCII as '?'.
        return new ByteArrayInputStream(text().getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public long position(String searchstr, long start) {
        int index = text().indexOf(searchstr, (int) start - 1);
        // Converts between 0-based indexOf and 1-based JDBC positions: searching "abcabc" for "c"
        // from 1 gives 3.
        return index < 0 ? -1 : index + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) {
        return setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) {
        StringBuilder sb = new StringBuilder(text());
        int from = (int) pos - 1;
        // Pads with spaces when pos lies past the end, so writing "xy" at pos 6 of "abc" gives
        // "abc  xy".
        while (sb.length() < from) {
            sb.append(' ');
        }
        // Overwrites up to len characters and inserts whatever reaches past the end: "xyz" at pos
        // 2 of "ab" gives "axyz".
        sb.replace(from, Math.min(sb.length(), from + len), str.substring(offset, offset + len));
        value = sb.toString();
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void truncate(long len) {
        // Cuts to at most len characters and never lengthens; truncating a null value stores an
        // empty string.
        value = text().substring(0, (int) Math.min(len, text().length()));
    }

    @Override
    public void free() {
        value = null;
    }

    @Override
    public Reader getCharacterStream(long pos, long length) {
        return new StringReader(getSubString(pos, (int) length));
    }
}
