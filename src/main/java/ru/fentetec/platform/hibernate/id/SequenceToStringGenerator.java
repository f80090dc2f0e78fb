/*
 * Makes a sequence-style Hibernate identifier generator hand back its ids as text. generate turns
 * the parent class's value into a String, and buildSequenceStructure swaps in a
 * SequenceStringStructure built from the same sequence name, initial value and increment, plus the
 * Java class of the identifier type.
 */
package ru.fentetec.platform.hibernate.id;

import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.boot.model.relational.QualifiedName;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.enhanced.DatabaseStructure;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.type.Type;

/**
 * Гибернейтовский генератор идентификаторов, возвращающий результат в формате {@link String}
 *
 */
public class SequenceToStringGenerator extends SequenceStyleGenerator {

    @Override
    public Object generate(SharedSessionContractImplementor session, Object obj) throws HibernateException {
        // The parent's result is turned into its String form, so a value 42 comes out as "42".
        return String.valueOf(super.generate(session, obj));
    }

    @Override
    protected DatabaseStructure buildSequenceStructure(Type type, Properties params, JdbcEnvironment jdbcEnv,
                                                       QualifiedName sequenceName, int initialValue, int incrementSize) {
        // The contributor comes from determineContributor, so a generator configured without one
        // is registered under orm.
        return new SequenceStringStructure(jdbcEnv, determineContributor(params),
                            sequenceName, initialValue, incrementSize, type.getReturnedClass());
    }

    /**
     * Hibernate 6.1.7 keeps its own of this rule private: the contributor named in the parameters,
     * "orm" when none is.
     */
    private String determineContributor(Properties params) {
        final String contributor = params.getProperty(IdentifierGenerator.CONTRIBUTOR_NAME);
        return contributor == null ? "orm" : contributor;
    }

}
