/*
 * Checks which changed columns PostUpdateEvent.isDirty counts, using a predicate that matches
 * Item.Part values. A plain column counts unless it is marked not cached. The service columns SN
 * and SU never count on their own, and state_id counts only once system columns are cached. An
 * embedded part is compared field by field against the not-cached list. Each case saves an item,
 * flushes one change, and reads the recorded post-update event.
 */
package ru.fentetec.platform.hibernate.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.hibernate.Fixture;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.Typed;
import ru.fentetec.platform.hibernate.example.Item;

class DirtyColumnsCheckerTest {
	private static final Predicate<Object> PART = Item.Part.class::isInstance;

	/**
	 * The post-update event of one change to a saved item.
	 */
	private static PostUpdateEvent update(Consumer<Item> change) throws Exception {
		Session session = Fixture.open();
		Item item = new Item(1, "a");
		item.part.code = "c";
		Fixture.QUERIES.save(item, session);
		session.flush();
		// The events are cleared after the insert flush, so the last PostUpdateEvent belongs to
		// the change alone.
		RecordingListener.EVENTS.clear();
		change.accept(item);
		session.flush();
		session.close();
		return RecordingListener.last(PostUpdateEvent.class);
	}

	@Test
	void plainColumnCountsUnlessNotCached() throws Exception {
		PostUpdateEvent event = update(item -> item.amount = 5);
		assertTrue(event.isDirty(PART));
		// Marking the only changed column as not cached stops the update from counting.
		event.setNotCachedColumns(new String[] {"AMOUNT"});
		assertFalse(event.isDirty(PART));
	}

	@Test
	void serviceColumnsAloneDoNotCount() throws Exception {
		assertFalse(update(item -> {
			item.sn = 2;
			item.su = "u";
		}).isDirty(PART));
	}

	@Test
	void systemColumnCountsOnlyWhenCached() throws Exception {
		PostUpdateEvent event = update(item -> item.stateId = 3L);
		assertFalse(event.isDirty(PART));
		event.setSystemColumnsCached(true);
		assertTrue(event.isDirty(PART));
	}

	@Test
	void componentWithNotCachedColumnIsComparedFieldByField() throws Exception {
		PostUpdateEvent note = update(item -> item.part.note = "n");
		// Only note changed and note is not cached, so the part is not dirty; below, code changed
		// while only note is not cached, so it is.
		note.setNotCachedColumns(new String[] {"note"});
		assertFalse(note.isDirty(PART));
		PostUpdateEvent code = update(item -> item.part.code = "d");
		code.setNotCachedColumns(new String[] {"note"});
		assertTrue(code.isDirty(PART));

		// the not-cached flags are per column, and the nested part spans two
		Session session = Fixture.open();
		Typed typed = new Typed();
		typed.id = 1L;
		Fixture.QUERIES.save(typed, session);
		session.flush();
		typed.note.remark = "r";
		session.flush();
		session.close();
		PostUpdateEvent remark = RecordingListener.last(PostUpdateEvent.class);
		// Typed.note embeds the two-column Part ahead of remark; changing only remark, which is
		// marked not cached, leaves the event not dirty.
		remark.setNotCachedColumns(new String[] {"remark"});
		assertFalse(remark.isDirty(PART));
	}
}
