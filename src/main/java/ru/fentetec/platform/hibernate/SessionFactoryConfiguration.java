/*
 * Collects settings for building a session factory: statistics and proxy-load flags, a cache size,
 * properties, annotated classes, mapping documents and resources, and a lookup of an entity's
 * built mapping.
 */
package ru.fentetec.platform.hibernate;

import java.util.Properties;

import org.hibernate.mapping.PersistentClass;

import ru.fentetec.platform.hibernate.proxy.EntityNotFoundDelegate;

/**
 * Настройки фабрики сессий
 */
public interface SessionFactoryConfiguration {
	boolean isGenerateStatistics();

	void setGenerateStatistics(boolean generateStatistics);

	boolean isHibernateProxyLoad();

	void setHibernateProxyLoad(boolean hibernateProxyLoad);

	int getCacheSize();

	void setCacheSize(int cacheSize);

	void addAnnotatedClass(Class<?> annotatedClass);

	void setEntityNotFoundDelegate(EntityNotFoundDelegate entityNotFoundDelegate);

	void addProperties(Properties properties);

	PersistentClass getClassMapping(String entityName);

	void addDocument(String xml);

	/**
	 * HibernateMapReader calls this for each listed name that ends in .xml.
	 */
	void loadMappingResource(String resourceName);
}
