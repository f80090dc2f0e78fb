package ru.fentetec.platform.core.runtime.service;

/**
 * Настройки контейнера из системных свойств JVM
 */
public class SystemPropertiesSettingService implements SettingService {
	@Override
	public String getContainerSetting(String name) {
		return System.getProperty(name);
	}
}
