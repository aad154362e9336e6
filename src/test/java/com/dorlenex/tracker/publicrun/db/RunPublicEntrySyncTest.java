/*
 * Checks how PublicRunEntryDbAdapter applies entries from sync. fromServer parses the server's
 * JSON with a fixed syncid of 4711, so repeated calls name the same server entry, and only its
 * state and latitude change. The first test persists that entry twice and expects a single updated
 * row, which a DELETED state then removes. The second test stores a LOCAL_DELETED entry, runs
 * PublicRunEntryDbSync against the test server, and waits on a second thread until the entry is
 * gone.
 */
package com.dorlenex.tracker.publicrun.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.StartApp;
import com.dorlenex.tracker.entities.SyncDB;
import com.dorlenex.tracker.publicrun.entities.PublicRunEntry;
import com.dorlenex.tracker.publicrun.entities.PublicRunEntryDb;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public run entries' sync rules: a server entry is kept by its syncid, a server deletion removes it. */
@RunWith(RobolectricTestRunner.class)
public class RunPublicEntrySyncTest {

	/** An entry of another device's run as the server sends it, read as the sync reads it. */
	static PublicRunEntryDb fromServer(String state, double latitude) {
		// The Z pattern reads the +0000 offsets, so both dates parse as UTC.
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create().fromJson("{\"id\":0,\"syncid\":4711,\"syncState\":\""
				+ state + "\",\"latitude\":" + latitude + ",\"longitude\":13.4,\"runId\":0,\"runsyncid\":77,"
				+ "\"createDate\":\"2026-05-01T10:00:00+0000\",\"lastupdate\":\"2026-05-01T10:00:05+0000\"}", PublicRunEntryDb.class);
	}

	@Test
	public void serverEntryKeptOnceByItsSyncidAndDeletedByIt() {
		PublicRunEntryDbAdapter db = PublicRunEntryDbAdapter.getInstance(RuntimeEnvironment.getApplication());
		db.persistPublicRunEntryFromSync(fromServer("ACTIVE", 52.5));
		// Both writes share syncid 4711, so the second updates the first row rather than adding a
		// new one; latitude 52.6 shows the newer one won.
		db.persistPublicRunEntryFromSync(fromServer("ACTIVE", 52.6));
		// The entries carry runId 0, the same value passed here.
		List<PublicRunEntry> entries = db.getPublicRunEntryList(0);
		assertEquals(1, entries.size());
		assertEquals(52.6, entries.get(0).getLatitude(), 0);
		db.persistPublicRunEntryFromSync(fromServer("DELETED", 52.6));
		assertTrue(db.getPublicRunEntryList(0).isEmpty());
	}

	@Test
	public void localDeletionConfirmedByTheServerRemovesTheEntry() throws Exception {
		StartApp.device();
		// The sync needs a device set up and the server address set before it can reach the test
		// server.
		Host.pointAtServer();
		Application app = RuntimeEnvironment.getApplication();
		final PublicRunEntryDbAdapter db = PublicRunEntryDbAdapter.getInstance(app);
		PublicRunEntry entry = new PublicRunEntry();
		entry.setRunsyncid(77);
		entry.setLatitude(52.5);
		entry.setLongitude(13.4);
		entry.setLastupdate(new Date());
		entry.setSyncState(SyncDB.SyncState.LOCAL_DELETED);
		db.persistPublicRunEntry(entry);
		new PublicRunEntryDbSync(app, true).performDbSync();
		// read from another thread: a transaction the sync left open would hold the database
		ExecutorService reader = Executors.newSingleThreadExecutor();
		boolean gone = false;
		// Waits up to 10 s in all; each round runs the main looper, sleeps 50 ms, then lets the
		// reader thread query the database.
		long end = System.currentTimeMillis() + 10000;
		while (!gone && System.currentTimeMillis() < end) {
			Host.idle();
			Thread.sleep(50);
			try {
				gone = reader.submit(() -> db.getPublicRunEntryList(0).isEmpty()).get(2, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				// A read that takes over 2 s is taken as the database being held, so the loop
				// stops with gone still false.
				break;
			}
		}
		// shutdownNow interrupts a reader that is still blocked, so it does not outlive the test.
		reader.shutdownNow();
		assertTrue(gone);
	}
}
