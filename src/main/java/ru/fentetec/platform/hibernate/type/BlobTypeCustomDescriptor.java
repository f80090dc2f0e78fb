/*
 * A JDBC type that takes its type code, binder and extractor from Hibernate's default BLOB JDBC
 * type, so values bind and read exactly as they do there.
 */
package ru.fentetec.platform.hibernate.type;

import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BlobJdbcType;
import org.hibernate.type.descriptor.jdbc.JdbcType;

/**
 * Тип BLOB платформы: связывание BLOB по умолчанию Hibernate
 */
public class BlobTypeCustomDescriptor implements JdbcType {
	/**
	 * A single shared instance is enough because the class keeps no per-instance state.
	 */
	public static final BlobTypeCustomDescriptor INSTANCE = new BlobTypeCustomDescriptor();

	@Override
	public int getJdbcTypeCode() {
		return BlobJdbcType.DEFAULT.getJdbcTypeCode();
	}

	@Override
	public <X> ValueBinder<X> getBinder(JavaType<X> javaType) {
		return BlobJdbcType.DEFAULT.getBinder(javaType);
	}

	@Override
	public <X> ValueExtractor<X> getExtractor(JavaType<X> javaType) {
		return BlobJdbcType.DEFAULT.getExtractor(javaType);
	}
}
