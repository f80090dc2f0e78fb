/*
 * Maps BLOB attributes onto a binary PostgreSQL column. Values are bound as a plain byte array and
 * read back as bytes held in a PgBlobCustom. Hibernate reaches the binder and extractor through
 * the shared INSTANCE, which reports the LONGVARBINARY type code.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.engine.jdbc.WrappedBlob;
import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;
import org.hibernate.type.descriptor.jdbc.JdbcType;

/**
 * Дескриптор маппинга BLOB для Postgres.
 */
public class BlobToByteaTypeCustomDescriptor implements JdbcType {
    private static final long serialVersionUID = -1910822821957947353L;
    public static final BlobToByteaTypeCustomDescriptor INSTANCE = new BlobToByteaTypeCustomDescriptor();

    @Override
    public int getJdbcTypeCode() {
        return Types.LONGVARBINARY;
    }

    @Override
    public String getFriendlyName() {
        return "BLOB";
    }

    @Override
    public <X> ValueBinder<X> getBinder(final JavaType<X> javaType) {
        return new BasicBinder<X>(javaType, this) {
            private static final long serialVersionUID = 4712096774044757231L;

            @Override
            protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options)
                    throws SQLException {
                // A null value returns before any binding is done.
                if (value == null) return;

                // Hibernate's WrappedBlob is unwrapped so that the length and bytes come from the
                // underlying Blob.
                Blob blob = WrappedBlob.class.isInstance(value)
                        ? ((WrappedBlob) value).getWrappedBlob()
                        : (Blob) value;

                // Blob positions start at 1, so getBytes(1, length) copies the whole content: a
                // 3-byte blob binds all 3 bytes. The int cast limits this to Integer.MAX_VALUE
                // bytes. An empty blob binds a null byte array instead of zero bytes.
                if (blob.length() > 0) {
                    st.setBytes(index, blob.getBytes(1, (int) blob.length()));
                } else {
                    st.setBytes(index, null);
                }
            }

            @Override
            protected void doBind(CallableStatement st, X value, String name, WrapperOptions options)
                    throws SQLException {
                // binding by name is not supported
            }
        };
    }

    @Override
    public <X> ValueExtractor<X> getExtractor(final JavaType<X> javaType) {
        return new BasicExtractor<X>(javaType, this) {
            private static final long serialVersionUID = -2152165052013106028L;

            @Override
            public X extract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
                return doExtract(rs, paramIndex, options);
            }

            @Override
            protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
                final byte[] value = rs.getBytes(paramIndex);
                // A SQL NULL column leaves the blob as built from an empty array instead of
                // returning null; non-null bytes are written from position 1.
                final PgBlobCustom blob = new PgBlobCustom(new byte[0]);
                if (value != null) {
                    blob.setBytes(1, value);
                }
                // The LobCreator from the options wraps the blob, and the unchecked cast assumes
                // the attribute's Java type accepts a Blob.
                return (X) options.getLobCreator().wrap(blob);
            }

            @Override
            protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
                // Stored procedure results skip PgBlobCustom and hand the raw bytes to the Java
                // type's own wrap.
                return javaType.wrap(statement.getBytes(index), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
                return javaType.wrap(statement.getBytes(name), options);
            }
        };
    }
}
