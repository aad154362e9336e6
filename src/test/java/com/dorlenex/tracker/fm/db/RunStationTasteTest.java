/*
 * Stores a station preset whose speak text contains an apostrophe and reads it back by id,
 * checking that the text is unchanged: the quote is neither doubled nor lost.
 */
package com.dorlenex.tracker.fm.db;

import static org.junit.Assert.assertEquals;

import com.dorlenex.tracker.fm.entities.StationTaste;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A preset's text is stored as it is given. */
@RunWith(RobolectricTestRunner.class)
public class RunStationTasteTest {

	@Test
	public void speakTextWithQuoteStoredOnce() {
		StationTasteDbAdapter db = StationTasteDbAdapter.getInstance(RuntimeEnvironment.getApplication());
		StationTaste taste = new StationTaste();
		taste.setStationid(7);
		taste.setStationTasteid(2);
		taste.setSpeaktext("Bob's station");
		db.persistStationTaste(taste);
		assertEquals("Bob's station", db.getStationTaste(taste.getId()).getSpeaktext());
	}
}
