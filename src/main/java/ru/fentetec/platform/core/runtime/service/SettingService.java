package ru.fentetec.platform.core.runtime.service;

/**
 * Настройки контейнера
 */
public interface SettingService {
	/**
	 * Значение настройки, null если она не задана
	 */
	String getContainerSetting(String name);
}
