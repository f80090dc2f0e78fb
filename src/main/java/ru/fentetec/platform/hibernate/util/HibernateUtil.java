package ru.fentetec.platform.hibernate.util;

import ru.fentetec.platform.hibernate.LockMode;

public final class HibernateUtil {

	private HibernateUtil() {
	}

	/**
	 * The Hibernate lock mode of the same name.
	 */
	public static org.hibernate.LockMode getHibernateLockMode(LockMode lockMode) {
		return org.hibernate.LockMode.valueOf(lockMode.name());
	}
}
