package ru.fentetec.platform.core.runtime.util;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Поиск реализаций сервисов через ServiceLoader
 */
public final class ServiceUtils {

	private ServiceUtils() {
	}

	public static <T> T lookup(Class<T> service) {
		return lookup(service, null, true);
	}

	/**
	 * The first implementation found, or the one whose class has the given name. With none found
	 * this throws when required is set, and gives null otherwise.
	 */
	public static <T> T lookup(Class<T> service, String name, boolean required) {
		for (T impl : ServiceLoader.load(service)) {
			if (name == null || name.equals(impl.getClass().getName())) {
				return impl;
			}
		}
		if (required) {
			throw new ServiceConfigurationError("No implementation of " + service.getName() + " found");
		}
		return null;
	}
}
