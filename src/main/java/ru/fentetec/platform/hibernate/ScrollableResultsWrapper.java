/*
 * Adapts Hibernate scroll results to the platform ScrollableResults. Every row is presented as an
 * Object[], whether the query returns one column or many. isClosed and setFetchSize go through
 * ScrollableResultsExtension, which reaches the underlying results.
 */
package ru.fentetec.platform.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.internal.ScrollableResultsExtension;

/**
 * Класс - итератор для повторяемого чтения строк с сервера
 */
public class ScrollableResultsWrapper implements ScrollableResults {
	private org.hibernate.ScrollableResults inner;
	
	/**
	 * Конструктор
	 */
	public ScrollableResultsWrapper(org.hibernate.ScrollableResults inner) {
		this.inner = inner;
	}
	
	@Override
	public boolean next() throws HibernateException {
		return inner.next();
	}

	@Override
	public void close() throws HibernateException {
		inner.close();
	}

	@Override
	public Object[] get() throws HibernateException {
		Object obj = inner.get();
		// A single-column row comes back as a bare value and is wrapped in a one-element array;
		// e.g. 42 becomes [42], and a null value becomes [null].
		if (!(obj instanceof Object[])) {
			return new Object[]{obj};
		}
		return (Object[])obj;
	}

	@Override
	public Object get(int i) throws HibernateException {
		// Every call rebuilds the row through get(), so an index beyond the row's width throws
		// ArrayIndexOutOfBoundsException.
		return get()[i];
	}
	
	@Override
	public int getRowNumber() throws HibernateException {
		return inner.getRowNumber();
	}
	
	@Override
	public boolean isClosed() {
		return ScrollableResultsExtension.isClosed(inner);
	}
	
	@Override
	public void setFetchSize(int rows) {
		ScrollableResultsExtension.setFetchSize(inner, rows);
	}
}
