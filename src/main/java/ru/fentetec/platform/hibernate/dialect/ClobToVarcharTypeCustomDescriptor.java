/*
 * Maps CLOB attributes onto a text column in PostgreSQL. The binder writes the clob's string with
 * setString, and the extractor reads a string back into a PgClobCustom. It keeps the rest of
 * ClobJdbcType and replaces only the clob binder and the extractor, both reached through the
 * shared INSTANCE.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.WrappedClob;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;

/**
 * Дескриптор маппинга Clob для Postgres {@link PgClobCustom}.
 */
public class ClobToVarcharTypeCustomDescriptor extends ClobJdbcType {
    private static final long serialVersionUID = 6531872252205436270L;
    public static final ClobToVarcharTypeCustomDescriptor INSTANCE = new ClobToVarcharTypeCustomDescriptor();

    @Override
    protected <X> BasicBinder<X> getClobBinder(final JavaType<X> javaType) {
        return new BasicBinder<X>(javaType, this) {
            private static final long serialVersionUID = -8829075903326417115L;

            @Override
            protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options)
                    throws SQLException {
                if (value == null) return;

                // After Hibernate's WrappedClob is unwrapped, the value must be a PgClobCustom;
                // any other Clob implementation fails here with a ClassCastException.
                final PgClobCustom clob = (PgClobCustom) (WrappedClob.class.isInstance(value)
                        ? ((WrappedClob) value).getWrappedClob()
                        : (Clob) value);

                st.setString(index, clob.getString());
            }

            @Override
            protected void doBind(
                    CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
                // binding by name is not supported
            }
        };
    }

    @Override
    public <X> ValueExtractor<X> getExtractor(final JavaType<X> javaType) {
        return new BasicExtractor<X>(javaType, this) {
            private static final long serialVersionUID = 3091627013223834878L;

            @Override
            public X extract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
                return doExtract(rs, paramIndex, options);
            }

            @Override
            protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
                // A SQL NULL gives a null string, which is passed to PgClobCustom as is rather
                // than returned as null.
                final String value = rs.getString(paramIndex);
                final PgClobCustom clob = new PgClobCustom(value);
                // The LobCreator wraps the clob, and the unchecked cast assumes the attribute's
                // Java type accepts a Clob.
                return (X) options.getLobCreator().wrap(clob);
            }

            @Override
            protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
                // Stored procedure results are read from the driver as a real Clob, not through
                // PgClobCustom.
                return javaType.wrap(statement.getClob(index), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
                return javaType.wrap(statement.getClob(name), options);
            }
        };
    }
}
