/*
 * Handles DATE columns for PostgreSQL by sending parameters as java.time.LocalDate and reading
 * values back as timestamps. The dialect registers INSTANCE for Types.DATE, and everything not
 * overridden here comes from DateJdbcType.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;
import org.hibernate.type.descriptor.jdbc.DateJdbcType;

public class LocalDatePgTypeDescriptor extends DateJdbcType {
    public static final LocalDatePgTypeDescriptor INSTANCE = new LocalDatePgTypeDescriptor();

    @Override
	public <X> ValueBinder<X> getBinder(final JavaType<X> javaType) {
		return new BasicBinder<X>( javaType, this ) {
			@Override
			protected void doBind( PreparedStatement st, X value, int index, WrapperOptions options )
					throws SQLException {
				// The attribute's Java type first turns the value into a java.sql.Date, whatever
				// that type is.
				final Date date = javaType.unwrap( value, Date.class, options );
				// Going through Timestamp.toLocalDateTime keeps only the calendar day in the JVM's
				// default zone and drops any time of day, so the driver receives a plain date.
				st.setObject(
						index,
						new Timestamp(date.getTime()).toLocalDateTime().toLocalDate() );
			}

			@Override
			protected void doBind(CallableStatement st, X value, String name, WrapperOptions options)
					throws SQLException {
				final Date date = javaType.unwrap( value, Date.class, options );
				// The original value is passed as the calendar argument only when it is itself a
				// Calendar; otherwise setDate uses the driver's default.
				if ( value instanceof Calendar ) {
					st.setDate( name, date, (Calendar) value );
				}
				else {
					st.setDate( name, date );
				}
			}
		};
	}

    @Override
	public <X> ValueExtractor<X> getExtractor(final JavaType<X> javaType) {
		return new BasicExtractor<X>( javaType, this ) {
			@Override
			protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
				// The column is read as a timestamp and wrapped into the attribute's own type. If
				// wrapping gives null, the raw getObject value is wrapped instead.
				final X date = javaType.wrap ( rs.getTimestamp( paramIndex ), options );

				return date == null ? javaType.wrap( rs.getObject( paramIndex ), options ) : date;
			}

			@Override
			protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
				// Stored procedure results are read with getDate, without the timestamp and
				// getObject fallback used for result sets.
				return javaType.wrap( statement.getDate( index ), options );
			}

			@Override
			protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
				return javaType.wrap( statement.getDate( name ), options );
			}
		};
	}
}
