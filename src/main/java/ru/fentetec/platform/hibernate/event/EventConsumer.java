/*
 * Feeds an event's items one by one to a consumer, with the event as context.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.function.Consumer;

/**
 * Обход данных события
 */
public interface EventConsumer<T> {
	void accept(AbstractEvent event, Consumer<T> consumer);
}
