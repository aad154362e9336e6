/*
 * Runs the app's own clients against the stub server: the station sync, the token and run-entry
 * sync passed between two installs, the refusal of requests with a wrong crypt value, and the
 * music helper's listings. The sync classes report through a main-looper handler, which keeps a
 * copy of each message in messages. awaitMessage waits through Host.waitFor and removes the first
 * message with the wanted code. wipeAppData closes and deletes the database and clears the
 * settings, so the token test's second half starts like a fresh install.
 */
package com.dorlenex.tracker.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.SimpleRadioApplication;
import com.dorlenex.tracker.crypt.MDCrypt;
import com.dorlenex.tracker.fm.db.BaseDbAdapter;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.StationDbSync;
import com.dorlenex.tracker.fm.db.TrackerDbAdapter;
import com.dorlenex.tracker.musik.MusikHelper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.db.RunEntryDbSync;
import com.dorlenex.tracker.run.entities.RunEntryDb;
import com.dorlenex.tracker.token.db.TokenDbAdapter;
import com.dorlenex.tracker.token.db.TokenDbSync;
import com.dorlenex.tracker.token.entities.Token;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own sync and music clients against the stub server (stubs/stubserver). */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

	private final SimpleRadioApplication app = (SimpleRadioApplication) RuntimeEnvironment.getApplication();
	private final List<Message> messages = new ArrayList<>();
	/**
	 * The Looper recycles a message once it has been handled, so a copy is kept for later reads of
	 * what and getData().
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			messages.add(copy);
		}
	};

	@Test
	public void stationSyncFillsTheStationTable() throws Exception {
		Host.pointAtServer();
		String base = Host.server().getBaseUrl();
		// the app's tables as its start leaves them (the sync corrects the radio playlists)
		new TrackerDbAdapter().open(app);
		new StationDbSync(app, true).performDbSync();
		// The last station sync time is set only when the sync is done, so a non-null value marks
		// completion.
		Host.waitFor("station sync", 20, () -> ObvizoPreferences.getInstance(app).getSyncPreference().getLastStationSync() != null);

		// 120 stations in stations.json, 3 of them deleted
		assertEquals(117, count("select count(*) from stationlist"));
		// No stored URL contains the server's address in plain text, because the URLs are kept
		// encrypted.
		assertEquals(0, count("select count(*) from stationlist where url like '%127.0.0.1%'"));
		FmDbAdapter fm = FmDbAdapter.getInstance(app);
		// Looked up by the full plain URL, the playlist station comes back with its name.
		assertEquals("Bravo Rock USA", fm.getFMStation(base + "radio/s002.pls").getName());
	}

	@Test
	public void runEntriesOfOneTokenHolderReachTheOther() throws Exception {
		Host.pointAtServer();
		// first device: a new token gets its key
		Token token = new Token();
		token.setName("Morning run");
		token.setStartDate(new Date(System.currentTimeMillis() - 60000));
		// Valid from a minute ago to six hours ahead.
		token.setMaxDate(new Date(System.currentTimeMillis() + 6 * 3600000L));
		TokenDbAdapter.getInstance(app).persistToken(token);
		new TokenDbSync(app, true, handler).performDbSync(JSONAction.TOKEN_DBSYNC);
		assertTrue(awaitMessage(TokenDbSync.MESSAGE_TOKENSYNC).getData().getBoolean("validcall"));
		// a token whose cs fails isValidToken would have been dropped: the key shows it passed
		Token synced = TokenDbAdapter.getInstance(app).getToken(token.getId());
		String key = synced.getKey();
		// The server has given the token a 10-character key and a sync id.
		assertEquals(10, key.length());
		assertTrue(synced.getSyncid() > 0);
		assertTrue(synced.isValidToken());

		RunEntryDbAdapter runs = RunEntryDbAdapter.getInstance(app);
		double[][] track = {{52.52, 13.40}, {52.53, 13.41}, {52.54, 13.42}};
		for (double[] p : track) {
			RunEntryDb e = new RunEntryDb();
			e.setRunId(1);
			e.setLatitude(p[0]);
			e.setLongitude(p[1]);
			runs.persistRunEntry(e);
		}
		new RunEntryDbSync(app, true, handler, false).performDbSync();
		Host.waitFor("entries stored by the server", 20,
				() -> count("select count(*) from runentry where syncstate = 'DBSYNCHRONIZED' and syncid > 0") == 3);

		// second device (fresh install): accepts the key, then receives the partner's entries
		wipeAppData();
		Host.pointAtServer();
		Token accepted = new Token();
		accepted.setKey(key);
		TokenDbAdapter.getInstance(app).persistToken(accepted);
		new TokenDbSync(app, true, handler).performDbSync(JSONAction.TOKEN_DETAIL);
		assertTrue(awaitMessage(TokenDbSync.MESSAGE_TOKENSYNC).getData().getBoolean("validcall"));
		Token filled = TokenDbAdapter.getInstance(app).getToken(accepted.getId());
		assertEquals("Morning run", filled.getName());
		assertTrue(filled.getSyncid() > 0);
		// The partner's copy of the token gets its own sync id.
		assertNotEquals(synced.getSyncid(), filled.getSyncid());
		// No entries before the second device's sync, so all three must arrive through it.
		assertTrue(RunEntryDbAdapter.getInstance(app).getActiveRunEntryList().isEmpty());

		new RunEntryDbSync(app, true, handler, true).performDbSync();
		// The entries are read only after the NEW_ENTRIES message.
		awaitMessage(RunEntryDbSync.NEW_ENTRIES);
		List<RunEntryDb> received = RunEntryDbAdapter.getInstance(app).getActiveRunEntryList();
		assertEquals(3, received.size());
		List<String> points = new ArrayList<>();
		for (RunEntryDb e : received) {
			points.add(e.getLatitude() + "," + e.getLongitude());
		}
		// Compared as Double.toString output, so 13.40 reads "13.4".
		assertTrue(points.containsAll(Arrays.asList("52.52,13.4", "52.53,13.41", "52.54,13.42")));
	}

	@Test
	public void requestWithWrongCryptIsRefused() throws Exception {
		String url = Host.server().getBaseUrl() + "apps/controller/simpletracker.jsp";
		JSONBaseAdapter request = new JSONBaseAdapter();
		request.setActionId(JSONAction.NEXT_CHECKSTATION.getAction());
		request.setMaxReconnect(1);
		// Without a crypt field, the same request is answered with a station id.
		assertTrue(request.getFromUrl(url, "", JSONBaseAdapter.ResultType.NO_CACHE).getInt("stationid") > 0);

		request.put("crypt", "0123456789abcdef0123456789abcdef");
		// A crypt value of the wrong kind gets no answer, so null comes back.
		assertNull(request.getFromUrl(url, "", JSONBaseAdapter.ResultType.NO_CACHE));
		MDCrypt md = new MDCrypt("YOUR_CRYPT_SECRET");
		md.setMinutenIntervall(15);
		Calendar hourAgo = Calendar.getInstance();
		hourAgo.add(Calendar.HOUR_OF_DAY, -1);
		// A value made by MDCrypt with a 15-minute interval for a time one hour back is also
		// refused.
		request.put("crypt", md.crypt(hourAgo));
		assertNull(request.getFromUrl(url, "", JSONBaseAdapter.ResultType.NO_CACHE));
	}

	/** Musik's fixed host (music.example) reached through the JVM's proxy setting. */
	@Test
	public void musicServerListsFoldersAndFiles() throws Exception {
		String port = String.valueOf(Host.server().getPort());
		// The old proxy values are saved so that the finally block can put them back, or clear
		// them if they were unset.
		String oldHost = System.getProperty("http.proxyHost"), oldPort = System.getProperty("http.proxyPort");
		// HttpURLConnection follows the http.proxyHost and http.proxyPort properties, so requests
		// to music.example reach the stub server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		try {
			String url = "http://music.example/apps/controller/start.jsp";
			// a letter key (MusikDirList), a folder (MusikFileList), a typed search (MusikFileList)
			assertEquals(Arrays.asList("Sine"), MusikHelper.getDirlist(53, url, "/mp3/", "s", ""));
			List<String> files = MusikHelper.getFileAndDirlist(52, url, "/mp3/", "Sine", "");
			assertEquals(Arrays.asList("/mp3/Sine/a440.mp3"), files);
			// A typed search for "660" finds the file in another folder.
			assertEquals(Arrays.asList("/mp3/Tones/e660.mp3"), MusikHelper.getFileAndDirlist(52, url, "/mp3/", "", "660"));

			HttpURLConnection c = (HttpURLConnection) new URL("http://music.example/apps/resources" + files.get(0)).openConnection();
			try (InputStream in = c.getInputStream()) {
				// The bytes served must equal the stub server's file, read by a path relative to
				// the working directory.
				assertArrayEquals(Files.readAllBytes(Paths.get("stubs/stubserver/music/mp3/Sine/a440.mp3")), in.readAllBytes());
			}
		} finally {
			restore("http.proxyHost", oldHost);
			restore("http.proxyPort", oldPort);
		}
	}

	/**
	 * A null value means the property was unset before, so it is cleared rather than set.
	 */
	private static void restore(String name, String value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}

	/** A second install: the app's database and settings gone. */
	private void wipeAppData() {
		SQLiteDatabase db = app.getDB(BaseDbAdapter.DB.TRACKER);
		// The open handle is closed first so that the file can be deleted. deleteDatabase returns
		// true only if the file was actually removed.
		db.close();
		assertTrue(app.deleteDatabase("TRACKER.sqlite"));
		// commit writes the cleared settings at once, before the second install reads them.
		app.getSharedPreferences("simpleradio.cfg", 0).edit().clear().commit();
	}

	private long count(String sql) {
		// Returns the first column of the first row of the query.
		return DatabaseUtils.longForQuery(app.getDB(BaseDbAdapter.DB.TRACKER), sql, null);
	}

	/**
	 * Removing the found message lets a second wait for the same code (MESSAGE_TOKENSYNC comes
	 * twice) find only a newer one. The loop returns right after the removal, so iteration does
	 * not go on over the changed list.
	 */
	private Message awaitMessage(int what) throws Exception {
		Message[] found = new Message[1];
		Host.waitFor("message " + what, 20, () -> {
			for (Message m : messages) {
				if (m.what == what) {
					found[0] = m;
					messages.remove(m);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
