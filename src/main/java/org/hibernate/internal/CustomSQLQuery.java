/*
 * Runs native SQL whose text is settled once at construction and whose executions can be bracketed
 * by a SessionWrapper. The constructor lets the superclass build the query, then calls its private
 * parameter resolution again by reflection and overwrites the private SQL field with what
 * adjustSqlString chooses. On Oracle that choice keeps the caller's SQL when parameters repeat;
 * otherwise it takes the interpreted SQL. When the session was a SessionWrapper, list,
 * uniqueResult, both scroll methods and executeUpdate first call resetIfLimitExceeded and then, in
 * a finally block, evictExpiredEntities, so eviction runs even when the query throws.
 */
package org.hibernate.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.ScrollMode;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.query.spi.ParameterMetadataImplementor;
import org.hibernate.query.spi.ScrollableResultsImplementor;
import org.hibernate.query.sql.internal.NativeQueryImpl;
import org.hibernate.query.sql.spi.ParameterInterpretation;
import org.hibernate.query.sql.spi.ParameterOccurrence;

import ru.fentetec.platform.core.runtime.service.SettingService;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.impl.SessionWrapper;

/**
 * Класс, обеспечивающий динамические SQL-запросы
 */
public class CustomSQLQuery<T> extends NativeQueryImpl<T> {
	private static final SettingService SETTING_SERVICE = ServiceUtils.lookup(SettingService.class, null, false);
	private static final String NULL_TO_EMPTY = "hibernate.string.nullToEmpty";  // NOSONAR

	private boolean sessionWrapped = false;
	private SessionWrapper wrapper;

	/**
	 * Конструктор
	 */
	public CustomSQLQuery(String sqlString, SharedSessionContractImplementor session) {
		// Over a SessionWrapper the query runs in the session it wraps, the owner of the persistence
		// context, so what it loads belongs to the session that flushes it.
		super(sqlString, session instanceof SessionWrapper ? session.getPersistenceContextInternal().getSession() : session);
		// The flag guards every use of wrapper, so a plain session never reaches the null wrapper.
		sessionWrapped = session instanceof SessionWrapper;
		wrapper = sessionWrapped ? (SessionWrapper) session : null;
		setComment("dynamic native SQL query");
		// Hibernate 6.1.7 sets the query's SQL in its constructor, with no hook: adjustSqlString
		// decides it here, over the same parameter interpretation.
		try {
			// Private members of NativeQueryImpl are looked up on that class because
			// getDeclaredMethod and getDeclaredField do not search superclasses, and setAccessible
			// is required before a private member can be invoked or written.
			Method interpretation = NativeQueryImpl.class.getDeclaredMethod("resolveParameterInterpretation",
					String.class, SharedSessionContractImplementor.class);
			interpretation.setAccessible(true);
			Field adjustedSql = NativeQueryImpl.class.getDeclaredField("sqlString");
			adjustedSql.setAccessible(true);
			// The interpretation is resolved again from the original text, and the chosen string
			// replaces the SQL that the superclass constructor stored.
			adjustedSql.set(this, adjustSqlString(sqlString, (ParameterInterpretation) interpretation.invoke(this, sqlString, session)));
		} catch (ReflectiveOperationException e) {
			// A reflective failure aborts construction, so no query exists with SQL that
			// adjustSqlString never decided.
			throw new HibernateException(e);
		}
	}

	/**
	 * Runs the wrapper's reset check before executing, and evicts in finally whether the query
	 * returns or throws.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List list() throws HibernateException {
		try {
			if(sessionWrapped){
				wrapper.resetIfLimitExceeded();
			}
			return super.list();
		} finally {
			if(sessionWrapped){
				wrapper.evictExpiredEntities();
			}
		}
	}

	@Override
	public T uniqueResult() throws HibernateException {
		try {
			if(sessionWrapped){
				wrapper.resetIfLimitExceeded();
			}
			return super.uniqueResult();
		} finally {
			if(sessionWrapped){
				wrapper.evictExpiredEntities();
			}
		}
	}

	@Override
	public ScrollableResultsImplementor scroll(ScrollMode scrollMode) throws HibernateException {
		try {
			if(sessionWrapped){
				wrapper.resetIfLimitExceeded();
			}
			// The finally block runs as soon as the scroll is opened, so eviction happens before
			// any row is read from the returned results.
			return super.scroll(scrollMode);
		} finally {
			if(sessionWrapped){
				wrapper.evictExpiredEntities();
			}
		}
	}

	@Override
	public ScrollableResultsImplementor scroll() throws HibernateException {
		try {
			if(sessionWrapped){
				wrapper.resetIfLimitExceeded();
			}
			return super.scroll();
		} finally {
			if(sessionWrapped){
				wrapper.evictExpiredEntities();
			}
		}
	}

	@Override
	public int executeUpdate() throws HibernateException {
		try {
			if(sessionWrapped){
				wrapper.resetIfLimitExceeded();
			}
			return super.executeUpdate();
		} finally {
			if(sessionWrapped){
				wrapper.evictExpiredEntities();
			}
		}
	}

	
	private boolean isNullToEmpty() {
		String value = SETTING_SERVICE.getContainerSetting(NULL_TO_EMPTY);
        return "true".equalsIgnoreCase(value);
	}

	protected String adjustSqlString(String sqlString, ParameterInterpretation parameterInterpretation) {		
        // для Oracle, если число вхождений параметров не совпадает с числом именованных параметров,
        // берется строка sql без адаптации
        ParameterMetadataImplementor parameterMetadata = parameterInterpretation.toParameterMetadata(getSession());
        // The occurrence list counts every place a parameter appears in the SQL, while the named
        // parameter names are counted once each.
        List<ParameterOccurrence> parameterOccurrences = parameterInterpretation.getOrderedParameterOccurrences();
        // Example on Oracle: "where a = :id or b = :id" has two occurrences but one name, so 2 !=
        // 1 and the source SQL is kept. With ":a and :b" both counts are 2 and the adjusted SQL is
        // used. A query with no named parameters, or any other dialect, always takes the adjusted
        // SQL.
        boolean useSourceSqlString = 
               getSession().getJdbcServices().getDialect() instanceof OracleDialect 
            && parameterOccurrences != null
            && parameterMetadata != null
            && parameterMetadata.getNamedParameterNames() != null
			&& parameterMetadata.getNamedParameterNames().size() > 0
            && parameterOccurrences.size() != parameterMetadata.getNamedParameterNames().size();
        return useSourceSqlString? sqlString: parameterInterpretation.getAdjustedSqlString();
	}
}
