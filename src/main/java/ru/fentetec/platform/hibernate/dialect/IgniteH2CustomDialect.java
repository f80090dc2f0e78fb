package ru.fentetec.platform.hibernate.dialect;

import org.hibernate.dialect.H2Dialect;

/**
 * Диалект БД Ignite (H2)
 */
public class IgniteH2CustomDialect extends H2Dialect {
}
