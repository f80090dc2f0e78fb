package ru.fentetec.platform.configuration;

import java.net.URL;

/**
 * Доступ к файлам настроек
 */
public final class Configurator {

	private Configurator() {
	}

	/**
	 * The settings file of that name from the classpath, null when there is none.
	 */
	public static URL getSettingsAsUrl(String name) {
		return Thread.currentThread().getContextClassLoader().getResource(name);
	}
}
