/*
 * Tests an event, using a caller-supplied predicate on individual values.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.function.Predicate;

/**
 * Проверка события
 */
public interface EventPredicate<T> {
	boolean test(AbstractEvent event, Predicate<T> validObjectPredicate);
}
