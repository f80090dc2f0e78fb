package ru.fentetec.platform.hibernate.id;

import org.hibernate.boot.model.relational.QualifiedName;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.id.enhanced.SequenceStructure;

/**
 * Структура последовательности для идентификатора {@link String}: значения последовательности
 * читаются как Long, а генератор переводит их в строку.
 */
public class SequenceStringStructure extends SequenceStructure {

    public SequenceStringStructure(JdbcEnvironment jdbcEnvironment, String contributor, QualifiedName qualifiedSequenceName,
                                   int initialValue, int incrementSize, Class<?> numberType) {
        super(jdbcEnvironment, contributor, qualifiedSequenceName, initialValue, incrementSize,
                String.class.equals(numberType) ? Long.class : numberType);
    }
}
