/*
 * Implements the platform query service on Hibernate by casting each platform Session back to
 * SessionImpl, taking its SessionWrapper, and forwarding calls there, with LockMode values
 * converted and results cast to the requested class. Native SQL is rewritten in stages. Caller
 * transformers run first, in array order, and the dialect's transformSelectString runs after them.
 * For extended queries, each post-create service found by ServiceLoader then rewrites the text
 * again, and receives the built query afterwards. SessionWrapper and SessionImpl call the static
 * helpers, so their native and DML-returning queries get the same rewriting.
 */
package ru.fentetec.platform.hibernate.impl;

import java.io.Serializable;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.internal.CustomSQLQuery;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.sql.spi.NativeQueryImplementor;

import ru.fentetec.platform.hibernate.DMLReturningQuery;
import ru.fentetec.platform.hibernate.ExtendedSQLQuery;
import ru.fentetec.platform.hibernate.LockMode;
import ru.fentetec.platform.hibernate.PostCreateQueryService;
import ru.fentetec.platform.hibernate.Query;
import ru.fentetec.platform.hibernate.QueryService;
import ru.fentetec.platform.hibernate.QueryWrapper;
import ru.fentetec.platform.hibernate.SQLDialect;
import ru.fentetec.platform.hibernate.SQLQuery;
import ru.fentetec.platform.hibernate.SQLQueryCancelable;
import ru.fentetec.platform.hibernate.SQLQueryWrapper;
import ru.fentetec.platform.hibernate.SQLTransformer;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.util.HibernateUtil;

public class QueryServiceImpl implements QueryService {

	/**
	 * Filled once when the class loads, in ServiceLoader's discovery order, and shared by every
	 * instance; createExtendedSQLQuery walks it in that order in both passes.
	 */
	private static List<PostCreateQueryService> postCreateQueryServices = new ArrayList<>();

	static {
		ServiceLoader.load(PostCreateQueryService.class).forEach(postCreateQueryServices::add);
	}

	/**
	 * SessionWrapper.createNativeQuery calls this, so every native query built through a wrapped
	 * session gets the dialect rewrite; no caller transformers apply, hence the null array.
	 */
	public static NativeQueryImplementor createSQLQuery(String sql, SessionImplementor session, SQLDialect dialect) {
		return new CustomSQLQuery<>(transform(sql, dialect, (SQLTransformer[]) null), session);
	}

	/**
	 * No rewriting happens here; the wrapped session's createNativeQuery applies the dialect
	 * rewrite.
	 */
	public SQLQuery createSQLQuery(final String sql, final Session session) {
		return new SQLQueryWrapper(getHibernateSession(session).createNativeQuery(sql));
	}

	public String applyTransformers(final String sql, final Session session, final SQLTransformer[] transformer) {
		return applyTransformers(session.getSQLDialect(), sql, transformer);
	}

	public SQLQueryCancelable createSQLQueryCancelable(final String sql, final Session session) {
		// The local class captures session, so cancel acts on statements of the same session that
		// built the query, which must be a SessionImpl for the cast to succeed.
		class SQLQueryCancelableWrapper extends SQLQueryWrapper implements SQLQueryCancelable {
			SQLQueryCancelableWrapper(NativeQuery inner) {
				super(inner);
			}

			@Override
			public void cancel() {
				// Hibernate 6.1.7's cancelQuery knows only scrolled statements; the connection's
				// registry knows every statement the session prepares.
				((SessionImpl) session).getHibernateSessionWrapper().getJdbcCoordinator().getLogicalConnection()
						.getResourceRegistry().cancelLastQuery();
			}
		}
		return new SQLQueryCancelableWrapper(getHibernateSession(session).createNativeQuery(sql));
	}

	/**
	 * Two passes. The first chains each service's SQL rewrite, feeding each result into the next
	 * and keeping every PostResult by service. The second gives each service the built query and
	 * its own first-pass result.
	 */
	public ExtendedSQLQuery createExtendedSQLQuery(final String sql, final Session session,
	        final SQLTransformer... transformer) {
		String sqlTransform = transform(sql, session.getSQLDialect(), transformer);
		Map<PostCreateQueryService, PostCreateQueryService.PostResult> data = new HashMap<>();
		for (PostCreateQueryService postCreateQueryService : postCreateQueryServices) {
			PostCreateQueryService.PostResult result = postCreateQueryService.post(sqlTransform);
			sqlTransform = result.getSql();
			data.put(postCreateQueryService, result);
		}
		ExtendedSQLQueryImpl query = new ExtendedSQLQueryImpl(
		        getHibernateSession(session).createNativeQuery(sqlTransform));
		for (PostCreateQueryService postCreateQueryService : postCreateQueryServices) {
			postCreateQueryService.post(query, data.get(postCreateQueryService));
		}
		return query;
	}

	public static DMLReturningQuery createDMLReturningQuery(String sql, SessionImplementor session,
	        SQLDialect dialect, SQLTransformer... transformer) {
		return new DMLReturningQueryImpl(
		        new DMLReturningHibernateQueryImpl(transform(sql, dialect, transformer), session));
	}

	/**
	 * Caller transformers see the SQL as written; the dialect's rewrite comes last.
	 */
	private static String transform(String sql, SQLDialect dialect, SQLTransformer... transformer) {
		return dialect.transformSelectString(applyTransformers(dialect, sql, transformer));
	}

	/**
	 * A null array returns the SQL unchanged, and null entries are skipped. Each transformer gets
	 * the previous output, so for [A, null, B] the result is B(A(sql)).
	 */
	private static String applyTransformers(SQLDialect dialect, String transformedSql, SQLTransformer[] transformer) {
		if (transformer != null) {
			for (int i = 0; i < transformer.length; i++) {
				if (transformer[i] != null)
					transformedSql = transformer[i].transformQueryString(dialect, transformedSql);
			}
		}
		return transformedSql;
	}

	public Query getNamedQuery(final String queryName, final Session session) {
		return new QueryWrapper(getHibernateSession(session).getNamedQuery(queryName));
	}

	public Query createQuery(final String queryString, final Session session) {
		return new QueryWrapper(getHibernateSession(session).createQuery(queryString));
	}

	public Blob createBlob(final byte[] value, final Session session) {
		return getHibernateSession(session).getLobHelper().createBlob(value);
	}

	public <T> T get(Class<T> clasz, Serializable id, Session session) {
		// Class.cast leaves a null result as null, and throws ClassCastException if Hibernate
		// returns an object that is not a clasz.
		return clasz.cast(getHibernateSession(session).get(clasz, id));
	}

	public <T> T get(Class<T> clasz, Serializable id, LockMode lockMode, Session session) {
		// HibernateUtil maps the platform LockMode to Hibernate's; refresh and lock below do the
		// same.
		return clasz.cast(getHibernateSession(session).get(clasz, id, HibernateUtil.getHibernateLockMode(lockMode)));
	}

	public <T> T load(Class<T> clasz, Serializable id, Session session) {
		return clasz.cast(getHibernateSession(session).load(clasz, id));
	}

	public void save(Object object, Session session) {
		getHibernateSession(session).save(object);
	}

	public void update(Object object, Session session) {
		getHibernateSession(session).update(object);
	}

	public void delete(Object object, Session session) {
		getHibernateSession(session).delete(object);
	}

	public void refresh(Object object, Session session) {
		getHibernateSession(session).refresh(object);
	}

	public void refresh(Object object, LockMode lockMode, Session session) {
		getHibernateSession(session).refresh(object, HibernateUtil.getHibernateLockMode(lockMode));
	}

	public void lock(Object object, LockMode lockMode, Session session) {
		getHibernateSession(session).lock(object, HibernateUtil.getHibernateLockMode(lockMode));
	}

	/**
	 * Every instance method relies on this cast, so a Session that is not a SessionImpl fails with
	 * ClassCastException; going through the wrapper keeps its SpecialEntity caching in the path.
	 */
	private org.hibernate.Session getHibernateSession(final Session session) {
		return ((SessionImpl) session).getHibernateSessionWrapper();
	}
}
