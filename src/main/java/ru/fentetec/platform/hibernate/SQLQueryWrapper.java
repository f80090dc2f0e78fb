/*
 * Extends QueryWrapper for native SQL and keeps its own NativeQuery-typed reference to the same
 * query, so native-only calls such as entity and scalar mappings and synchronized entity classes
 * can be forwarded. hasParameter reports whether a name is among the query's named parameters.
 */
package ru.fentetec.platform.hibernate;

import org.hibernate.query.NativeQuery;

public class SQLQueryWrapper extends QueryWrapper implements SQLQuery {
	protected NativeQuery<?> inner;
	
	public SQLQueryWrapper(NativeQuery<?> inner) {
		super(inner);
		this.inner = inner;
	}

	@Override
	public SQLQuery addEntity(String alias, Class<?> entityClass) {
		inner.addEntity(alias, entityClass);
		return this;
	}

	@Override
	public SQLQuery addScalar(String columnAlias, Class<?> type) {
		inner.addScalar(columnAlias, type);
		return this;
	}

	@Override
	public SQLQuery addScalar(String columnAlias, StandardBasicTypes type) {
		inner.addScalar(columnAlias, getHibernateType(type));
		return this;
	}

	@Override
	public SQLQuery addSynchronizedEntityClass(Class<?> entityClass) {
		inner.addSynchronizedEntityClass(entityClass);
		return this;
	}
	
	@Override
	public boolean hasParameter(String name){
		// Exact, case-sensitive match against distinct named parameters; positional parameters
		// never match.
		return inner.getParameterMetadata().getNamedParameterNames().stream().anyMatch(name::equals);
	}
}
