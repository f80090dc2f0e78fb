/*
 * Tells Hibernate how to bind and read timestamp values, replacing the inherited timestamp
 * handling. Prepared-statement parameters are sent as a zone-less LocalDateTime built from the
 * unwrapped Timestamp. Callable statements use setTimestamp and getTimestamp with a Calendar for
 * the session's JDBC time zone when one is configured. Result sets are read with getObject, and
 * the Java type's wrap converts whatever the driver returns.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;
import org.hibernate.type.descriptor.jdbc.TimestampJdbcType;

public class TimestampPgTypeDescriptor extends TimestampJdbcType {
	/**
	 * Stateless shared instance; each getBinder or getExtractor call builds a new anonymous binder
	 * or extractor around the given Java type.
	 */
	public static final TimestampPgTypeDescriptor INSTANCE = new TimestampPgTypeDescriptor();

	@Override
	public <X> ValueBinder<X> getBinder(JavaType<X> javaTypeDescriptor) {
		return new BasicBinder<X>(javaTypeDescriptor, this) {
			@Override
			protected void doBindNull(PreparedStatement st, int index, WrapperOptions options) throws SQLException {
				try {
					// The metadata call only serves as a probe and its result is discarded: if it
					// throws, the null is bound as VARBINARY instead of TIMESTAMP.
					st.getParameterMetaData();
					st.setNull(index, Types.TIMESTAMP);
				} catch (Exception e) { // Необходимо для тех драйверов, которые не поддерживают
					st.setNull(index, Types.VARBINARY);
				}
			}

			@Override
			protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options)
					throws SQLException {
				Timestamp date = javaTypeDescriptor.unwrap(value, Timestamp.class, options);
				// No Calendar or JDBC time zone is applied on this path; toLocalDateTime keeps the
				// Timestamp's wall-clock fields in the JVM default zone.
				st.setObject(index, date.toLocalDateTime());
			}

			@Override
			protected void doBind(CallableStatement st, X value, String name, WrapperOptions options)
					throws SQLException {
				Timestamp timestamp = javaTypeDescriptor.unwrap(value, Timestamp.class, options);
				// A Calendar value serves as its own zone reference; otherwise the configured JDBC
				// zone is used, and without one the driver's default.
				if (value instanceof Calendar) {
					st.setTimestamp(name, timestamp, (Calendar) value);
				} else {
					if (options.getJdbcTimeZone() != null) {
						st.setTimestamp(name, timestamp, Calendar.getInstance(options.getJdbcTimeZone()));
					} else {
						st.setTimestamp(name, timestamp);
					}
				}
			}
		};
	}

	@Override
	public <X> ValueExtractor<X> getExtractor(JavaType<X> javaTypeDescriptor) {
		return new BasicExtractor<X>(javaTypeDescriptor, this) {
			@Override
			protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
				return javaTypeDescriptor.wrap(rs.getObject(paramIndex), options);
			}

			@Override
			protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
				if (options.getJdbcTimeZone() != null) {
					return javaTypeDescriptor.wrap(statement.getTimestamp(index, Calendar.getInstance(options.getJdbcTimeZone())), options);
				} else {
					return javaTypeDescriptor.wrap(statement.getTimestamp(index), options);
				}
			}

			@Override
			protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
				if (options.getJdbcTimeZone() != null) {
					return javaTypeDescriptor.wrap(statement.getTimestamp(name, Calendar.getInstance(options.getJdbcTimeZone())), options);
				} else {
					return javaTypeDescriptor.wrap(statement.getTimestamp(name), options);
				}
			}
		};
	}
}
