package ru.fentetec.platform.hibernate.event;

import java.util.function.Consumer;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие сброса сессии
 */
public class FlushEvent extends AbstractEvent {
	private final EventConsumer<FlushEventDetails> flushEventConsumer;

	public FlushEvent(Session session, EventConsumer<FlushEventDetails> flushEventConsumer) {
		super(session);
		this.flushEventConsumer = flushEventConsumer;
	}

	/**
	 * Hands each managed or saving entity of the session to the consumer.
	 */
	public void forEachEntity(Consumer<FlushEventDetails> consumer) {
		flushEventConsumer.accept(this, consumer);
	}
}
