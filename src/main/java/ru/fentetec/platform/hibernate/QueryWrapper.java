/*
 * Adapts a Hibernate query to the platform Query interface. Each setter forwards to the inner
 * query and returns this, so calls can be chained. Positional setters take zero-based positions
 * and pass position+1, so setLong(0, 7) binds Hibernate parameter 1. Typed setters fix a Hibernate
 * basic type, while setParameter without a type and setText let Hibernate infer it from the value.
 * Scroll results come back wrapped in ScrollableResultsWrapper, and getHibernateType maps the
 * platform's type enum onto Hibernate's type references.
 */
package ru.fentetec.platform.hibernate;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.FlushMode;
import org.hibernate.ScrollMode;
import org.hibernate.type.BasicTypeReference;

/**
 * Класс, обеспечивающий обертывание компонентом создания/исполнения запросов
 */
public class QueryWrapper implements Query {
	/**
	 * Stored as a raw type, so values of any class can be bound without generic checks against the
	 * query's result type.
	 */
	private org.hibernate.query.Query inner;
	
	/**
	 * Конструктор
	 */
	public QueryWrapper(org.hibernate.query.Query<?> inner) {
		this.inner = inner;
	}
	
	@Override
	public int executeUpdate() {
		return inner.executeUpdate();
	}

	@Override
	public String getQueryString() {
		return inner.getQueryString();
	}

	@Override
	public List<?> list() {
		return inner.list();
	}

	@Override
	public ScrollableResults scroll() {
		// The default scroll mode of the inner query is used; scrollForwardOnly below fixes
		// FORWARD_ONLY instead.
		return new ScrollableResultsWrapper(inner.scroll());
	}
	
	@Override
	public ScrollableResults scrollForwardOnly() {
		return new ScrollableResultsWrapper(inner.scroll(ScrollMode.FORWARD_ONLY));
	}

	@Override
	public Query setBigDecimal(int position, BigDecimal number) {
		// Example: setBigDecimal(2, x) binds Hibernate parameter 3 as BIG_DECIMAL.
		inner.setParameter(position+1, number, org.hibernate.type.StandardBasicTypes.BIG_DECIMAL);
		return this;
	}

	@Override
	public Query setBigDecimal(String name, BigDecimal number) {
		inner.setParameter(name, number, org.hibernate.type.StandardBasicTypes.BIG_DECIMAL);
		return this;
	}

	@Override
	public Query setBinary(int position, byte[] val) {
		inner.setParameter(position+1, val, org.hibernate.type.StandardBasicTypes.BINARY);
		return this;
	}

	@Override
	public Query setBinary(String name, byte[] val) {
		inner.setParameter(name, val, org.hibernate.type.StandardBasicTypes.BINARY);
		return this;
	}

	@Override
	public Query setCacheRegion(String cacheRegion) {
		inner.setCacheRegion(cacheRegion);
		return this;
	}

	@Override
	public Query setCacheable(boolean cacheable) {
		inner.setCacheable(cacheable);
		return this;
	}

	@Override
	public Query setDate(int position, Date date) {
		inner.setParameter(position+1, date, org.hibernate.type.StandardBasicTypes.DATE);
		return this;
	}

	@Override
	public Query setDate(String name, Date date) {
		inner.setParameter(name, date, org.hibernate.type.StandardBasicTypes.DATE);
		return this;
	}

	@Override
	public Query setFetchSize(int fetchSize) {
		inner.setFetchSize(fetchSize);
		return this;
	}

	@Override
	public Query setManualFlushMode() {
		// Under MANUAL the session is flushed only on an explicit flush call, not automatically
		// before this query runs.
		inner.setHibernateFlushMode(FlushMode.MANUAL);
		return this;
	}

	@Override
	public Query setLong(int position, long val) {
		inner.setParameter(position+1, val, org.hibernate.type.StandardBasicTypes.LONG);
		return this;
	}

	@Override
	public Query setLong(String name, long val) {
		inner.setParameter(name, val, org.hibernate.type.StandardBasicTypes.LONG);
		return this;
	}

	@Override
	public Query setMaxResults(int maxResults) {
		inner.setMaxResults(maxResults);
		return this;
	}

	@Override
	public Query setParameter(int position, Object val) {
		// No type is given, so Hibernate infers the binding type from the value.
		inner.setParameter(position+1, val);
		return this;
	}

	@Override
	public Query setParameter(String name, Object val) {
		inner.setParameter(name, val);
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Query setParameter(int position, Object val, Class<?> type) {
		inner.setParameter(position+1, val, type);
		return this;
	}

	@Override
	public Query setParameter(String name, Object val, Class<?> type) {
		inner.setParameter(name, val, type);
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Query setParameter(int position, Object val, StandardBasicTypes type) {
		// The enum is converted first, so an unsupported constant throws IllegalArgumentException
		// before anything is bound.
		inner.setParameter(position+1, val, getHibernateType(type));
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Query setParameter(String name, Object val, StandardBasicTypes type) {
		inner.setParameter(name, val, getHibernateType(type));
		return this;
	}

	@Override
	public Query setParameterList(String name, Collection<?> vals) {
		inner.setParameterList(name, vals);
		return this;
	}

	@Override
	public Query setReadOnly(boolean readOnly) {
		inner.setReadOnly(readOnly);
		return this;
	}

	@Override
	public Query setString(int position, String val) {
		inner.setParameter(position+1, val, org.hibernate.type.StandardBasicTypes.STRING);
		return this;
	}

	@Override
	public Query setString(String name, String val) {
		inner.setParameter(name, val, org.hibernate.type.StandardBasicTypes.STRING);
		return this;
	}

	@Override
	public Query setText(int position, String val) {
		// Unlike setString, no STRING type is fixed here; the type is inferred from the String
		// value.
		inner.setParameter(position+1, val);
		return this;
	}

	@Override
	public Query setText(String name, String val) {
		inner.setParameter(name, val);
		return this;
	}

	@Override
	public Query setTime(int position, Date date) {
		inner.setParameter(position+1, date, org.hibernate.type.StandardBasicTypes.TIME);
		return this;
	}

	@Override
	public Query setTime(String name, Date date) {
		inner.setParameter(name, date, org.hibernate.type.StandardBasicTypes.TIME);
		return this;
	}

	@Override
	public Query setTimestamp(int position, Date date) {
		inner.setParameter(position+1, date, org.hibernate.type.StandardBasicTypes.TIMESTAMP);
		return this;
	}

	@Override
	public Query setTimestamp(String name, Date date) {
		inner.setParameter(name, date, org.hibernate.type.StandardBasicTypes.TIMESTAMP);
		return this;
	}
	
	@Override
	public Object uniqueResult() {
		return inner.uniqueResult();
	}
	
	/**
	 * Приведение типов
	 */
	protected static BasicTypeReference<?> getHibernateType(StandardBasicTypes type) {
		// Each listed constant maps to the Hibernate constant of the same name, and any other
		// constant throws IllegalArgumentException. A null argument fails with
		// NullPointerException, as a switch on a null enum does.
		switch (type) {
		case BOOLEAN:    return org.hibernate.type.StandardBasicTypes.BOOLEAN;
		case BIG_DECIMAL:return org.hibernate.type.StandardBasicTypes.BIG_DECIMAL;
		case STRING:     return org.hibernate.type.StandardBasicTypes.STRING;
		case TIMESTAMP:	 return org.hibernate.type.StandardBasicTypes.TIMESTAMP;
		case BINARY:     return org.hibernate.type.StandardBasicTypes.BINARY;
		case LONG:       return org.hibernate.type.StandardBasicTypes.LONG;
		case TIME:       return org.hibernate.type.StandardBasicTypes.TIME;
		case DATE:       return org.hibernate.type.StandardBasicTypes.DATE;
		case TEXT:       return org.hibernate.type.StandardBasicTypes.TEXT;
		default:         throw new IllegalArgumentException("StandardBasicTypes");
		}
	}
}
