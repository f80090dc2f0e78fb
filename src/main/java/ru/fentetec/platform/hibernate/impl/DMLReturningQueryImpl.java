/*
 * Lets callers declare which positions of a native DML statement return values, and read those
 * values after it runs. Each register method records a JDBC type for the position in the wrapped
 * query's returnParameterTypes and declares a scalar of the matching Java class at the same
 * position. The wrapped query's executeUpdate later registers those types on the statement and
 * stores the scrolled results that getReturnResults wraps.
 */
package ru.fentetec.platform.hibernate.impl;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.sql.Types;

import ru.fentetec.platform.hibernate.DMLReturningQuery;
import ru.fentetec.platform.hibernate.ScrollableResults;
import ru.fentetec.platform.hibernate.ScrollableResultsWrapper;

/**
 * Реализация настраиваемого запроса, возвращающего значение
 *
 *
 */
public class DMLReturningQueryImpl extends ExtendedSQLQueryImpl implements DMLReturningQuery, OracleSQLQueryImpl {

    private DMLReturningHibernateQueryImpl inner;

    /**
     * @param inner {@link DMLReturningHibernateQueryImpl}
     */
    public DMLReturningQueryImpl(DMLReturningHibernateQueryImpl inner) {
        super(inner);
        this.inner = inner;
    }

    @SuppressWarnings({"MagicNumber", "AutoUnboxing"})
    @Override
    public DMLReturningQuery registerReturnString(int position) {
        // Positions count among the return parameters only, and the wrapped query shifts them by
        // the number of other parameters. For example, with five parameter occurrences and two
        // return types, position 1 is registered as parameter 4. Registering a position again
        // replaces its type.
        inner.returnParameterTypes.put(position, Types.VARCHAR);
        inner.addScalar(position, String.class);
        return this;
    }

    @SuppressWarnings({"MagicNumber", "AutoUnboxing"})
    @Override
    public DMLReturningQuery registerReturnBigDecimal(int position) {
        inner.returnParameterTypes.put(position, Types.NUMERIC);
        inner.addScalar(position, BigDecimal.class);
        return this;
    }

    @SuppressWarnings({"MagicNumber", "AutoUnboxing"})
    @Override
    public DMLReturningQuery registerReturnTimestamp(int position) {
        inner.returnParameterTypes.put(position, Types.TIMESTAMP);
        inner.addScalar(position, Timestamp.class);
        return this;
    }

    @SuppressWarnings({"MagicNumber", "AutoUnboxing"})
    @Override
    public DMLReturningQuery registerReturnClob(int position) {
        inner.returnParameterTypes.put(position, Types.CLOB);
        inner.addScalar(position, Clob.class);
        return this;
    }

    @SuppressWarnings({"MagicNumber", "AutoUnboxing"})
    @Override
    public DMLReturningQuery registerReturnBlob(int position) {
        inner.returnParameterTypes.put(position, Types.BLOB);
        inner.addScalar(position, Blob.class);
        return this;
    }

    @SuppressWarnings({"MagicNumber", "AutoUnboxing"})
    @Override
    public DMLReturningQuery registerReturnRaw(int position) {
        inner.returnParameterTypes.put(position, Types.BINARY);
        inner.addScalar(position, byte[].class);
        return this;
    }

    @Override
    public ScrollableResults getReturnResults() {
        // The wrapped results stay null until the wrapped query's executeUpdate has run, so call
        // this after it.
        return new ScrollableResultsWrapper(inner.returnResults);
    }


}
