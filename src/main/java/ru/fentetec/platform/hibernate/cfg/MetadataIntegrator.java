package ru.fentetec.platform.hibernate.cfg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * Keeps each built factory's mapping model, which Hibernate 6 no longer leaves in the Configuration,
 * so that CommonConfiguration.getClassMapping can give an entity's mapping. Hibernate finds it
 * through ServiceLoader.
 */
public class MetadataIntegrator implements Integrator {
    private static final Map<SessionFactory, Metadata> METADATA = new ConcurrentHashMap<>();

    static Metadata getMetadata(SessionFactory factory) {
        return METADATA.get(factory);
    }

    @Override
    public void integrate(Metadata metadata, BootstrapContext bootstrapContext, SessionFactoryImplementor sessionFactory) {
        METADATA.put(sessionFactory, metadata);
    }

    @Override
    public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
        METADATA.remove(sessionFactory);
    }
}
