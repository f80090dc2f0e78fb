/*
 * Collects Hibernate mappings, annotated classes and properties into one Configuration, then
 * builds a session factory on a given JDBC connection and wraps it in the platform's own
 * SessionFactory. Callers first add mappings and settings through the add and set methods.
 * configureAndBuildSessionFactory then adds the dirtiness strategy, the Ehcache settings location
 * and the mappings from HibernateMapReader, reads hibernate.cfg.xml and builds the factory. Every
 * built factory is recorded in a static list shared by all instances, and the last one built by
 * this instance answers getClassMapping.
 */
package ru.fentetec.platform.hibernate.cfg;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import org.hibernate.CustomEntityDirtinessStrategy;
import org.hibernate.DuplicateMappingException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.mapping.PersistentClass;

import ru.fentetec.platform.configuration.Configurator;
import ru.fentetec.platform.hibernate.HibernateConnectionProvider;
import ru.fentetec.platform.hibernate.HibernateMapReader;
import ru.fentetec.platform.hibernate.SessionFactoryConfiguration;
import ru.fentetec.platform.hibernate.impl.SessionFactoryImpl;
import ru.fentetec.platform.hibernate.proxy.EntityNotFoundDelegate;
import ru.fentetec.platform.hibernate.proxy.EntityNotFoundDelegateWrapper;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class CommonConfiguration implements SessionFactoryConfiguration {
    private static final ILogger LOG = Logger.getLogger(CommonConfiguration.class);

    private static final String HIBERNATE_SETTINGS_FILE_DEFAULT_NAME = "hibernate.cfg.xml";

    private static final String EHCACHE_SETTINGS_FILE_DEFAULT_NAME = "ehcache.xml";
    private final String NET_SF_EHCACHE_CONFIGURATION_RESOURCE_NAME = "net.sf.ehcache.configurationResourceName";

    /**
     * Shared by every instance and returned as is by getFactories, so callers see later builds
     * without asking again.
     */
    private static List<SessionFactory> factories = new ArrayList<>();

    // настройки
    private boolean generateStatistics = false;
    private boolean hibernateProxyLoad = false;
    private int cacheSize = 0;

    private Configuration cfg;

    /**
     * Null until configureAndBuildSessionFactory succeeds; afterwards it is the most recent
     * factory built by this instance.
     */
    private SessionFactory factory;

    public CommonConfiguration() {
        this.cfg = new Configuration();
    }

    @Override
    public boolean isGenerateStatistics() {
        return generateStatistics;
    }

    @Override
    public void setGenerateStatistics(boolean generateStatistics) {
        this.generateStatistics = generateStatistics;
    }

    @Override
    public boolean isHibernateProxyLoad() {
        return hibernateProxyLoad;
    }

    @Override
    public void setHibernateProxyLoad(boolean hibernateProxyLoad) {
        this.hibernateProxyLoad = hibernateProxyLoad;
    }

    @Override
    public int getCacheSize() {
        return cacheSize;
    }

    @Override
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public ru.fentetec.platform.hibernate.SessionFactory configureAndBuildSessionFactory(Connection connection) {
        try {
            // The provider holds the connection only while the factory is built. The finally
            // clears it even when configuration or building throws, so it is never left for a
            // later caller.
            HibernateConnectionProvider.setConnection(connection);
            SessionFactory factory  = this.configure().buildSessionFactory();

            // Removing before adding keeps at most one entry per equal factory and moves it to the
            // end of the list.
            factories.remove(factory);
            factories.add(factory);
            this.factory = factory;
            factory.getStatistics().setStatisticsEnabled(this.generateStatistics);
            return new SessionFactoryImpl( (SessionFactoryImplementor) factory, this);
        } finally {
            HibernateConnectionProvider.setConnection(null);
        }
    }

    private Configuration configure() {
        Properties extraProperties = new Properties();

        // Only the first strategy found by ServiceLoader is used; with none, the dirtiness
        // strategy property is left unset.
        Iterator<CustomEntityDirtinessStrategy> iterator = ServiceLoader.load( CustomEntityDirtinessStrategy.class ).iterator();

        if ( iterator.hasNext()) {
            CustomEntityDirtinessStrategy dirtinessStrategy = iterator.next();
            extraProperties.put("hibernate.entity_dirtiness_strategy", dirtinessStrategy);
        }

        // Any failure while resolving the Ehcache settings URL, including a null URL, falls back
        // to the bare file name.
        try {
            String ehcacheConfigurationUri = Configurator.getSettingsAsUrl( EHCACHE_SETTINGS_FILE_DEFAULT_NAME ).toURI().toString();
            extraProperties.put(NET_SF_EHCACHE_CONFIGURATION_RESOURCE_NAME, ehcacheConfigurationUri);
        } catch(Exception e ) {
            extraProperties.put(NET_SF_EHCACHE_CONFIGURATION_RESOURCE_NAME, EHCACHE_SETTINGS_FILE_DEFAULT_NAME);
        }

        // Properties and mappings go into the Configuration before hibernate.cfg.xml is read on
        // the last line.
        this.addProperties( extraProperties );

        // the reader registers the mappings into this configuration
        new HibernateMapReader(this);

        return cfg.configure( Configurator.getSettingsAsUrl( HIBERNATE_SETTINGS_FILE_DEFAULT_NAME ));
    }

    public static List<SessionFactory> getFactories() {
        return factories;
    }

    @Override
    public void addAnnotatedClass(Class<?> annotatedClass) {
        cfg.addAnnotatedClass(annotatedClass);
    }

    @Override
    public void setEntityNotFoundDelegate(EntityNotFoundDelegate entityNotFoundDelegate) {
        cfg.setEntityNotFoundDelegate(new EntityNotFoundDelegateWrapper( entityNotFoundDelegate ));
    }

    @Override
    public void addProperties(Properties properties) {
        cfg.addProperties( properties );
    }

    @Override
    public PersistentClass getClassMapping( String entityName ) {
        // Hibernate 6 keeps no mapping in the Configuration: it is the built factory's, null before.
        return factory == null ? null : MetadataIntegrator.getMetadata(factory).getEntityBinding(entityName);
    }

    @Override
    public void addDocument(String xml) {
        // The XML is encoded in UTF-8, the parser's default, whatever the platform charset.
        cfg.addInputStream( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ));
    }

    @Override
    public void loadMappingResource( String resourceName ) {
        // A duplicate resource is only logged and skipped, so loading the same mapping twice does
        // not stop configuration.
        try {
            cfg.addInputStream( Thread.currentThread().getContextClassLoader().getResourceAsStream( resourceName ));
        } catch (DuplicateMappingException e) {
            LOG.warn("Duplicate mapping resources found " + resourceName);
        }
    }
}
