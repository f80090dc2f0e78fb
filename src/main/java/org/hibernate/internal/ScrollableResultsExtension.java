/*
 * Reaches the AbstractScrollableResults behind a ScrollableResultsImpl through
 * HibernateProxyUtil.getInvocationHandler, either to ask whether it is closed or to set its fetch
 * size.
 */
package org.hibernate.internal;

import org.hibernate.ScrollableResults;

import ru.fentetec.platform.hibernate.util.HibernateProxyUtil;

public class ScrollableResultsExtension {

	public static boolean isClosed(ScrollableResults sr){
		if (sr == null) {
			return true;
		} else if (sr instanceof ScrollableResultsImpl) {
			try {
				return HibernateProxyUtil.getInvocationHandler(AbstractScrollableResults.class, sr).isClosed();
			} catch (Exception e) {
				// When the probe throws, HibernateProxyUtil.isResultSetNotValid decides whether
				// the exception counts as closed; results of any other type report as open.
				return HibernateProxyUtil.isResultSetNotValid(e);
			}
		}
		return false;
	}

	public static void setFetchSize(ScrollableResults sr, int rows){
        if (sr == null) {
			throw new IllegalArgumentException("Illegal value of scrollableResults (null)");
		} else if (sr instanceof ScrollableResultsImpl) {
			try {
				HibernateProxyUtil.getInvocationHandler(AbstractScrollableResults.class, sr).setFetchSize(rows);
				return;
			} catch (Exception e) {
				throw new RuntimeException("setFetchSize failed", e);
			}
		}
		// Only ScrollableResultsImpl can take a fetch size; any other type is rejected with its
		// class name.
		throw new IllegalArgumentException("Illegal type of scrollableResults (" + sr.getClass().getName() + ")");
    }
}
