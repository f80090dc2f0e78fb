package ru.fentetec.platform.hibernate.util;

import java.lang.reflect.Proxy;
import java.sql.SQLException;

public final class HibernateProxyUtil {

	private HibernateProxyUtil() {
	}

	/**
	 * The object itself as that class, or, for a proxy, its invocation handler as that class.
	 */
	public static <T> T getInvocationHandler(Class<T> cls, Object object) {
		if (object != null && Proxy.isProxyClass(object.getClass())) {
			return cls.cast(Proxy.getInvocationHandler(object));
		}
		return cls.cast(object);
	}

	/**
	 * True when the failure, or one of its causes, says the result set is closed or gone.
	 */
	public static boolean isResultSetNotValid(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			String message = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
			if (t instanceof SQLException && (message.contains("closed") || message.contains("exhausted"))) {
				return true;
			}
		}
		return false;
	}
}
