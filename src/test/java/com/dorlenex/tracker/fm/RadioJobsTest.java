/*
 * Drives the radio app from its home screen through its screens under Robolectric, against the
 * stub server's stations. Each test reaches home through Host, waits for the station list sync,
 * and then clicks views and list rows. services() builds the radio and FFmpeg services and
 * registers their binders, so that the app's binds by intent action reach them. It also records
 * every data source the app hands the media player in played. until() pumps the main looper while
 * the app's background threads work. radioOff() then stops the radio and sets the stop flag in the
 * timestamp table, so the download thread ends before the next test.
 */
package com.dorlenex.tracker.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.SearchList;
import com.dorlenex.tracker.SimpleRadioApplication;
import com.dorlenex.tracker.StartApp;
import com.dorlenex.tracker.crypt.Crypt;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.fm.db.BaseDbAdapter;
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.fm.db.StationTasteDbAdapter;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.helper.TimestampHelper;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.main;
import com.dorlenex.tracker.media.FFMpegService;
import com.dorlenex.tracker.media.IInternetRadioService;
import com.dorlenex.tracker.media.InternetRadioService;
import com.dorlenex.tracker.media.UpdateLocalMedia;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.preferences.InternetRadioEdit;
import com.dorlenex.tracker.preferences.InternetRadioOverview;
import com.dorlenex.tracker.preferences.LinkCheck;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.Overview;
import com.dorlenex.tracker.preferences.RadioFile;
import com.dorlenex.tracker.ui.HomeActivity;
import com.dorlenex.tracker.ui.RadioPlayerFragment;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The radio jobs J8-J17 from the app's start against the stub server's stations. The host builds
 * and binds the radio and FFmpeg services the app binds; the device's media player takes the
 * stream the app hands it (the app's local proxy) and reads nothing by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {

	/**
	 * Intent actions the services are registered under; bind() adds the app's package to each, so
	 * only an intent with the same action and package gets the binder.
	 */
	private static final String RADIO = "com.dorlenex.tracker.media.INTERNET_RADIO_SERVICE";
	private static final String FFMPEG = "com.dorlenex.tracker.media.IFFMpegService";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The streams the app handed the media player. */
	private final List<String> played = new CopyOnWriteArrayList<>();
	/**
	 * Stays null in tests that never call services(), which is how radioOff() knows there is
	 * nothing to stop.
	 */
	private IInternetRadioService radio;

	/**
	 * Stop comes first, then the fmstop flag is persisted through a read-modify-write of the
	 * single Timestamp row, so the download thread finds the flag on its next check.
	 */
	@After
	public void radioOff() throws Exception {
		if (radio != null) {
			radio.stop();
			Timestamp t = TimestampDbAdapter.getInstance(app).getTimestamp();
			t.setFmstop(true);
			TimestampDbAdapter.getInstance(app).persistTimestamp(t);
			// the download thread sees the stop flag within its 2 s check
			Thread.sleep(2000);
		}
	}

	// ------------------------------------------------------------------ host

	/** The app's services, built and bound when the app asks for them; the device's player. */
	private void services() {
		// Only create() is run: the binder is taken straight from onBind and handed to the shadow
		// application, so no real bind lifecycle is involved.
		InternetRadioService r = Robolectric.buildService(InternetRadioService.class).create().get();
		// asInterface on an in-process binder gives the service's own stub back, so calls on radio
		// run directly in the service object.
		radio = IInternetRadioService.Stub.asInterface(bind(RADIO, r.onBind(null), InternetRadioService.class));
		FFMpegService f = Robolectric.buildService(FFMpegService.class).create().get();
		bind(FFMPEG, f.onBind(null), FFMpegService.class);
		// Robolectric asks this provider once for each data source set on a media player. The
		// private dataSource field holds the URL string the app passed. The answer declares a
		// one-hour stream (3600000 ms) with no preparation delay, so the player is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ReflectionHelpers.getField(ds, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(3600000, 0);
		});
	}

	/**
	 * Registers binder under the component of class c for any bindService with an equal intent. It
	 * returns the same binder so the caller can wrap it.
	 */
	private IBinder bind(String action, IBinder binder, Class<?> c) {
		Intent i = new Intent(action).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, c), binder);
		return binder;
	}

	/**
	 * Unlike BooleanSupplier, this lets a condition throw checked exceptions, such as the database
	 * or JSON calls that the conditions make.
	 */
	private interface Check {
		boolean done() throws Exception;
	}

	/** Runs the main looper a second on while the app's threads work, until done (or fails). */
	private static void until(String what, int seconds, Check check) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.done()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			// Runs every main-looper task posted for the next second of virtual time, including
			// delayed ones.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(200);
		}
	}

	/** The next activity the app asked for that is of class c. */
	private static Activity next(Class<?> c) throws Exception {
		// Intents that Host.next() returns for other classes before the match are dropped, not
		// kept for later calls.
		return StartApp.start(nextIntent(c));
	}

	/**
	 * Skips implicit intents (no component) and intents for other classes until one names class c
	 * exactly.
	 */
	private static Intent nextIntent(Class<?> c) throws Exception {
		Intent i;
		do {
			i = Host.next();
		} while (i.getComponent() == null || !i.getComponent().getClassName().equals(c.getName()));
		return i;
	}

	/** Waits (running the main looper on) for the app to start an activity of class c. */
	private static Activity started(Class<?> c, int seconds) throws Exception {
		// One-element array so the lambda can hand the matching intent out. getNextStartedActivity
		// pops from the queue, so non-matching intents are consumed while waiting.
		Intent[] found = new Intent[1];
		until(c.getSimpleName() + " started", seconds, () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return StartApp.start(found[0]);
	}

	/** The user opens the action bar search, types the text and presses search. */
	private static ListView search(HomeActivity home, String text) throws Exception {
		// Opens the search through the view with id 1 on the home screen. A null text skips
		// typing, which leaves the list as the search first shows it (J12 uses this for the
		// recently played stations).
		home.findViewById(1).performClick();
		Host.settle();
		if (text != null) {
			TextView field = (TextView) home.findViewById(R.id.editSearch);
			field.setText(text);
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			Host.settle();
		}
		return (ListView) home.findViewById(android.R.id.list);
	}

	/**
	 * Each row is built fresh with no convert view, and StartApp.texts gathers its texts, which
	 * are joined with single spaces, so a row reads like "Alpha Pop DEU".
	 */
	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			texts.add(String.join(" ", StartApp.texts(a.getView(i, null, list), new ArrayList<String>())));
		}
		return texts;
	}

	/**
	 * Returns the first row that contains text as a substring, so "Alpha Pop" finds "Alpha Pop
	 * DEU". It fails with the full row list when nothing matches.
	 */
	private static int position(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** The row as the adapter builds it, with its own listeners. */
	private static View row(ListView list, String text) {
		// The view is not attached to the list, so a click on it runs only the listeners the
		// adapter put on it, not the ListView's item click.
		return list.getAdapter().getView(position(list, text), null, list);
	}

	private static void tapRow(ListView list, String text) {
		// Row-view click, as a finger tap; clickItem below goes through the ListView's item
		// listener instead.
		row(list, text).performClick();
		Host.idle();
	}

	private static void clickItem(ListView list, String text) {
		int p = position(list, text);
		// The item listener gets a fresh row view, the position and the adapter's id for that
		// position, as a key or trackball selection would.
		list.performItemClick(row(list, text), p, list.getAdapter().getItemId(p));
		Host.idle();
	}

	private static void clickAt(ListView list, int p) {
		// Same as clickItem, but by position, for lists whose rows are chosen by index, such as
		// FMOverview's entries.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
		Host.idle();
	}

	private static void longPress(ListView list, String text) {
		int p = position(list, text);
		// Calls the list's long-click listener directly with the position given for both position
		// and id, then idles so the dialog it opens is shown.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, text), p, p);
		Host.idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A drag of the seek bar's thumb to the given share of its width. */
	private static void drag(View bar, float at) {
		// DOWN, MOVE and UP all share one timestamp and one point. With a width of 1000 and at =
		// 0.5, x is 500 and y is half the height, so the thumb lands in the middle.
		long t = SystemClock.uptimeMillis();
		float x = bar.getWidth() * at;
		float y = bar.getHeight() / 2f;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
			bar.dispatchTouchEvent(e);
			e.recycle();
		}
		Host.idle();
	}

	private long count(String sql) {
		// Expects a single-value query. The first column of the first row is returned, and the
		// cursor is closed even when reading fails.
		Cursor c = ((SimpleRadioApplication) app).getDB(BaseDbAdapter.DB.TRACKER).rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private String stationUrl(int id) {
		// The url column is stored encrypted (J13 checks that no stored URL starts with http), so
		// the value goes through the Crypt singleton after init before it is compared with
		// stream().
		Cursor c = ((SimpleRadioApplication) app).getDB(BaseDbAdapter.DB.TRACKER)
				.rawQuery("select url from stationlist where _id = " + id, null);
		try {
			c.moveToFirst();
			Crypt crypt = Crypt.getInstance();
			crypt.init();
			return crypt.decrypt(c.getString(0));
		} finally {
			c.close();
		}
	}

	private static String stream(String path) throws Exception {
		// For example stream("s003.m3u") gives the server's base URL followed by "radio/s003.m3u",
		// the form in which the station URLs are queued and compared.
		return Host.server().getBaseUrl() + "radio/" + path;
	}

	private String queued() {
		// The URL the playlist adapter now holds as the current radio station, which shows which
		// station a tap or click queued.
		return PlaylistDbAdapter.getInstance(app).getCurrentRadioUrl();
	}

	private File dl1() {
		// The cache file the app writes the downloaded stream into. J9 shows that the player's
		// local URL ends in /dl1.mp3 and serves this file's bytes.
		return new File(ObvizoPreferences.getInstance(app).getCacheDir(), "dl1.mp3");
	}

	private static Object player(HomeActivity home) {
		// Whatever fragment fills the player slot; tests check instanceof RadioPlayerFragment to
		// see whether the player is shown.
		return home.getSupportFragmentManager().findFragmentById(R.id.layout_player);
	}

	/** The start, once the station list has come from the server. */
	private HomeActivity home() throws Exception {
		HomeActivity home = (HomeActivity) Host.toHome();
		// 117 is the station count after the server's list is applied (120 entries, 3 of them
		// deleted, per ServerSyncTest), so reaching it means the sync has finished.
		until("the stations synced", 60, () -> count("select count(*) from stationlist") >= 117);
		return home;
	}

	/** From the start: the station found by the action bar search and tapped. */
	private HomeActivity tune(String station) throws Exception {
		HomeActivity home = home();
		// The bindings are registered before the tap, so they are in place when the tap makes the
		// app bind to the services.
		services();
		tapRow(search(home, station), station);
		return home;
	}

	/** ... and playing. */
	private HomeActivity play(String station) throws Exception {
		HomeActivity home = tune(station);
		// Needs both signals: the service reports playing, and the media player has been given at
		// least one data source.
		until("the station plays", 90, () -> radio.isPlaying() && played.size() > 0);
		return home;
	}

	/** The host's player reads the stream at url: the header, then bytes until the stream pauses. */
	private static byte[] read(String url, int max) throws Exception {
		int port = Integer.parseInt(url.substring(17, url.indexOf('/', 17)));
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("GET " + url.substring(url.indexOf('/', 17)) + " HTTP/1.0\r\n\r\n").getBytes());
			InputStream in = s.getInputStream();
			String head = "";
			// Reads one byte at a time until the blank line, so no body bytes are taken into the
			// header.
			while (!head.endsWith("\r\n\r\n")) {
				head += (char) in.read();
			}
			assertTrue(head, head.startsWith("HTTP/1.0 200 OK") && head.contains("audio/mpeg"));
			// The timeout is set only after the header. A 700 ms gap in the body then counts as
			// the stream pausing: the exception is swallowed and the bytes read so far are
			// returned, fewer than max if the stream paused or ended.
			s.setSoTimeout(700);
			byte[] got = new byte[max];
			int n = 0;
			try {
				int r;
				while (n < max && (r = in.read(got, n, max - n)) > 0) {
					n += r;
				}
			} catch (SocketTimeoutException pause) {
			}
			return Arrays.copyOf(got, n);
		}
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void J8_stationFoundByNameAndByCountryAndLetter() throws Exception {
		HomeActivity home = home();
		// A name search: the jazz station is listed and a station without the word is not.
		ListView list = search(home, "jazz");
		assertTrue(rows(list).toString(), rows(list).toString().contains("Central Jazz GBR"));
		assertFalse(rows(list).toString().contains("Alpha Pop"));
		// a row chosen by key plays like a tap
		clickItem(list, "Central Jazz GBR");
		// clickItem and tapRow must both queue the same stream, so the two input paths behave
		// alike.
		assertEquals(stream("s003.m3u"), queued());
		tapRow(list, "Central Jazz GBR");
		assertEquals(stream("s003.m3u"), queued());
		Host.settle();
		// Only after settle has the player fragment replaced whatever filled the slot before.
		assertTrue(player(home) instanceof RadioPlayerFragment);

		// FMOverview -> search by letter, in the chosen countries only
		Activity overview = StartApp.start(new Intent(app, FMOverview.class));
		clickAt(((FMOverview) overview).getListView(), 0);
		Activity letters = next(FMSearch.class);
		letters.findViewById(R.id.button_country).performClick();
		FMSelectList countries = (FMSelectList) next(FMSelectList.class);
		clickItem(countries.getListView(), "Germany");
		countries.findViewById(R.id.button_ok).performClick();
		// Finishing shows the country choice was accepted and stored.
		assertTrue(countries.isFinishing());
		// a country checked and unchecked again is no choice: a dialog asks, the stored one stays
		letters.findViewById(R.id.button_country).performClick();
		countries = (FMSelectList) next(FMSelectList.class);
		clickItem(countries.getListView(), "Germany");
		clickItem(countries.getListView(), "Germany");
		countries.findViewById(R.id.button_ok).performClick();
		// The screen stays open because of the dialog, and the earlier choice of Germany is still
		// in force for the letter search below.
		assertFalse(countries.isFinishing());
		clickAt(((FMOverview) overview).getListView(), 0);
		letters = next(FMSearch.class);
		// A letter with no station in the chosen countries gets no click listener at all.
		assertFalse("no station of Germany starts with b", letters.findViewById(R.id.buttonb).hasOnClickListeners());
		letters.findViewById(R.id.buttona).performClick();
		FMList stations = (FMList) next(FMList.class);
		// Exactly one station of Germany starts with a.
		assertEquals(1, rows(stations.getListView()).size());
		clickItem(stations.getListView(), "Alpha Pop DEU");
		// The station's stream is queued straight from the letter list.
		assertEquals(stream("s001"), queued());

		// the older search screen, started on its own
		ListActivity older = (ListActivity) StartApp.start(new Intent(app, SearchList.class));
		((TextView) older.findViewById(R.id.searchtext)).setText("jazz");
		Host.click(older, R.id.buttonSearch);
		assertTrue(rows(older.getListView()).toString().contains("Central Jazz GBR"));
	}

	@Test
	public void J9_stationPlaysFromTheCacheWithItsTitle() throws Exception {
		HomeActivity home = home();
		services();
		ListView found = search(home, "Bravo Rock USA");
		// The clock starts just before the tap, so the 3000 ms bound covers the tap and everything
		// it runs on the main thread.
		long tapped = System.currentTimeMillis();
		tapRow(found, "Bravo Rock USA");
		// the player's wait for an older stream to end does not hold up the screen
		assertTrue(System.currentTimeMillis() - tapped < 3000);
		until("the station plays", 90, () -> radio.isPlaying() && played.size() > 0);
		assertTrue(player(home) instanceof RadioPlayerFragment);
		// At least 160000 bytes are cached by the time playback starts.
		assertTrue(dl1().length() >= 160000);
		String url = played.get(0);
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/dl1\\.mp3"));
		byte[] got = read(url, 4096);
		assertEquals(4096, got.length);
		// The proxy's first 4096 bytes equal the start of the cache file.
		assertTrue(Arrays.equals(Arrays.copyOf(Files.readAllBytes(dl1().toPath()), 4096), got));
		TextView title = (TextView) home.findViewById(R.id.text_title);
		// The title shows as "station: stream title", and the stream title here begins with the
		// station name again.
		until("the ICY title shows", 90, () -> title.getText().toString().startsWith("Bravo Rock USA: Bravo Rock USA - "));
		assertTrue(text(home, R.id.text_duration).matches("\\d\\d:\\d\\d"));
		// The FM duration record was updated within the last two minutes, that is by this
		// playback.
		long started = TimestampHelper.getFMDuration(app).getLastupdate().getTimeInMillis();
		assertTrue(System.currentTimeMillis() - started < 120000);
		Host.click(home, R.id.buttonStop);
		assertFalse(radio.isPlaying());
		Host.settle();
		// After Stop and a settle, the player fragment is gone from its slot.
		assertFalse(player(home) instanceof RadioPlayerFragment);
	}

	@Test
	public void J10_seekBarShiftsBackIntoTheBuffer() throws Exception {
		HomeActivity home = play("Echo News NLD");
		View bar = home.findViewById(R.id.progress_bar);
		// With width 0 every drag would land at x = 0, so the layout must have measured the bar.
		assertTrue(bar.getWidth() > 0);
		drag(bar, 0.5f);
		int progress = ((android.widget.ProgressBar) bar).getProgress();
		// Only a range near the middle is required, not an exact value.
		assertTrue(String.valueOf(progress), progress > 300 && progress < 700);
		until("a new stream from the buffer", 60, () -> played.size() == 2);
		String url = played.get(1);
		// The seek makes the app hand the player a second proxy URL, different from the first.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/dl1\\.mp3") && !url.equals(played.get(0)));
		long before = dl1().length();
		int served = read(url, 10000000).length;
		long after = dl1().length();
		// The shifted stream starts partway into the buffer. If the cache held 400000 bytes before
		// and 440000 after the read, served must lie between 100000 and 330000.
		assertTrue(served + " of " + before, served > before * 0.25 && served < after * 0.75);

		// the player's view goes without Stop: its binding to the radio service ends with it
		Fragment shown = (Fragment) player(home);
		// Removed directly from the fragment manager, without the Stop button, so that only the
		// fragment's own teardown can unbind.
		home.getSupportFragmentManager().beginTransaction().remove(shown).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		// The fragment's private mConnection must appear among the app's unbound connections.
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(shown, "mConnection")));
	}

	@Test
	public void J11_recordingSavedIntoTheRadioFolder() throws Exception {
		HomeActivity home = play("Bravo Rock USA");
		Host.click(home, R.id.buttonSave);
		Activity save = next(RadioFile.class);
		String name = text(save, R.id.iradio_title_edit);
		// The proposed file name is the station name plus two two-digit numbers, e.g. "Bravo Rock
		// USA_21_05.mp3".
		assertTrue(name, name.matches("Bravo Rock USA_\\d\\d_\\d\\d\\.mp3"));
		((TextView) save.findViewById(R.id.iradio_keywords_edit)).setText("rock evening");
		String dir = text(save, R.id.iradio_dir_text);
		// Taken before saving: the saved file must be at least this long and start with the same
		// 8192 bytes as the cache.
		long cached = dl1().length();
		Host.click(save, R.id.button_save);
		until("saved", 60, save::isFinishing);
		File file = new File(dir, name);
		assertTrue(file.length() >= cached);
		byte[] start = Arrays.copyOf(Files.readAllBytes(dl1().toPath()), 8192);
		assertTrue(Arrays.equals(start, Arrays.copyOf(Files.readAllBytes(file.toPath()), 8192)));
		// The keywords are stored in the media table under the saved file's path.
		assertEquals("rock evening", MediaDbAdapter.getInstance(app).getMedia(file.getPath()).getKeywords());
		Activity update = StartApp.start(new Intent(app, UpdateLocalMedia.class));
		Host.click(update, R.id.button1);
		until("the folders rescanned", 10, update::isFinishing);
		// A rescan of the folders keeps the keywords already stored for the file.
		assertEquals("rock evening", MediaDbAdapter.getInstance(app).getMedia(file.getPath()).getKeywords());

		// a stream title without a station name names the file by the title alone
		save = StartApp.start(new Intent(app, RadioFile.class).putExtra("title", "Song"));
		// The title extra alone gives "Song.mp3", and the keywords field starts empty.
		assertEquals("Song.mp3", text(save, R.id.iradio_title_edit));
		assertEquals("", text(save, R.id.iradio_keywords_edit));
	}

	@Test
	public void J12_historyPresetsAndPlaylists() throws Exception {
		HomeActivity home = play("Alpha Pop DEU");
		Host.click(home, R.id.buttonStop);
		Host.settle();
		// the most played: the star keeps the station on preset 3
		ListView recent = search(home, null);
		row(recent, "Alpha Pop DEU").findViewById(R.id.buttonStationtaste).performClick();
		Host.idle();
		// Item index 2 of the dialog is the third entry, which the assertion below reads back as
		// taste 3.
		shadowOf(dialog()).clickOnItem(2);
		Host.settle();
		// Station id 1 is expected for Alpha Pop DEU, the station just played.
		assertEquals(1, StationTasteDbAdapter.getInstance(app).getStationTasteByTaste(3).getStationid());

		PlaylistOverview lists = (PlaylistOverview) StartApp.start(new Intent(app, PlaylistOverview.class));
		clickItem(lists.getListView(), "New playlist");
		// Kept so the same intent can be answered with RESULT_OK below; Robolectric delivers no
		// activity result by itself.
		Intent edit = nextIntent(PlaylistEdit.class);
		Activity editor = StartApp.start(edit);
		((TextView) editor.findViewById(R.id.playl_title_edit)).setText("Evening");
		Host.click(editor, R.id.button_save);
		assertTrue(editor.isFinishing());
		shadowOf(lists).receiveResult(edit, Activity.RESULT_OK, null);
		// The new playlist shows only once the result is handed back to the overview.
		assertTrue(rows(lists.getListView()).toString(), rows(lists.getListView()).contains("Evening"));

		// The list at position 0 holds the stations played; after the only entry is deleted, the
		// play history table is empty too.
		clickAt(lists.getListView(), 0);
		FavoritEntryList last = (FavoritEntryList) next(FavoritEntryList.class);
		ListView entries = last.getListView();
		assertEquals(Arrays.asList("Alpha Pop DEU"), rows(entries));
		longPress(entries, "Alpha Pop DEU");
		// Dialog item 0 deletes the entry here.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(0, rows(entries).size());
		assertEquals(0, count("select count(*) from radioplayhistory"));
	}

	@Test
	public void J13_stationListSyncedAtStartAndByHand() throws Exception {
		home();
		assertEquals(117, count("select count(*) from stationlist"));
		// No stored URL is in plain text; all are encrypted.
		assertEquals(0, count("select count(*) from stationlist where url like 'http%'"));
		assertEquals(11, count("select count(*) from stationlist where country = 'DEU'"));
		// Station 16 starts with the URL its server list gives, ending in s016x.
		assertEquals(stream("s016x"), stationUrl(16));
		// another listener reports station 16: the server hands out its next stream
		JSONBaseAdapter other = new JSONBaseAdapter();
		// A report sent by its own JSON client, as another device would. The server answers with
		// the station's next stream, ending in s016.
		other.setActionId(JSONAction.SEND_CORRUPTSTREAM.getAction());
		other.put("stationid", 16);
		JSONObject answer = other.getFromUrl(Host.server().getBaseUrl(), "", JSONBaseAdapter.ResultType.NO_CACHE);
		assertEquals(stream("s016"), answer.getString("url"));

		FMOverview overview = (FMOverview) StartApp.start(new Intent(app, FMOverview.class));
		// Position 4 of the overview opens the manual station update.
		clickAt(overview.getListView(), 4);
		Activity update = next(UpdateObvizoFM.class);
		Host.click(update, R.id.button1);
		// After the update the app moves on to the letter search. The count stays at 117 and
		// station 16 now carries its new URL.
		next(FMSearch.class);
		assertEquals(117, count("select count(*) from stationlist"));
		assertEquals(stream("s016"), stationUrl(16));
	}

	@Test
	public void J14_recommendedAndBestStations() throws Exception {
		HomeActivity home = play("Bravo Rock USA");
		Host.click(home, R.id.buttonStop);
		FMOverview overview = (FMOverview) StartApp.start(new Intent(app, FMOverview.class));
		// Position 3 of the overview lists stations related to the one just played.
		clickAt(overview.getListView(), 3);
		FMList related = (FMList) next(FMList.class);
		String shown = rows(related.getListView()).toString();
		// Related here means the same genre from another station: no pop station, and not the
		// played station itself.
		assertTrue(shown, shown.contains("Nova Rock GBR") && !shown.contains("Pop") && !shown.contains("Bravo Rock USA"));
		clickItem(related.getListView(), "Nova Rock GBR");
		// A click on a related station queues its playlist URL.
		assertEquals(stream("s014.pls"), queued());
		longPress(related.getListView(), "Nova Rock GBR");
		// Item 0 of the long-press dialog opens the station's details.
		shadowOf(dialog()).clickOnItem(0);
		Activity detail = next(FMDetail.class);
		assertEquals("Nova Rock GBR", text(detail, R.id.text_fm_name));

		// the best stations of a country (the older home screen rotates through the countries)
		StartApp.start(new Intent(app, main.class));
		// The list of the second start is the one checked: stations of Germany only, none of the
		// USA.
		main best = (main) StartApp.start(new Intent(app, main.class));
		until("the best stations", 60, () -> best.getListView().getAdapter().getCount() > 0);
		shown = rows(best.getListView()).toString();
		assertTrue(shown, shown.contains("Alpha Pop DEU") && shown.contains("Wave News DEU") && !shown.contains("USA"));
	}

	@Test
	public void J15_linkCheckReportsEachStation() throws Exception {
		home();
		Host.quiet();
		ObvizoPreferences pref = ObvizoPreferences.getInstance(app);
		SyncPreference market = pref.getSyncPreference();
		market.setMarket(SyncPreference.Market.HOMEPLACE);
		pref.setSyncPreference(market);
		services();
		Overview overview = (Overview) StartApp.start(new Intent(app, Overview.class));
		clickItem(overview.getListView(), "LinkChecker");
		// Built with an ActivityController so the test can later drive the screen through pause,
		// stop and destroy.
		ActivityController<LinkCheck> check = Robolectric.buildActivity(LinkCheck.class, nextIntent(LinkCheck.class)).setup();
		// Reports already on the server are counted first, so only those caused by this check are
		// read below.
		int before = Host.server().getRecords(JSONAction.UPDATE_CORRUPT.getAction()).size();
		Host.click(check.get(), R.id.button1);
		until("a station checked", 90, () -> Host.server().getRecords(JSONAction.UPDATE_CORRUPT.getAction()).size() > before);
		JSONObject first = new JSONObject(Host.server().getRecords(JSONAction.UPDATE_CORRUPT.getAction()).get(before).toString());
		// The first new report names a real station and marks it as checked fine.
		assertTrue(first.toString(), first.getBoolean("checkok") && first.getInt("stationid") > 0);
		assertTrue(text(check.get(), R.id.text_body).contains("Checking: "));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Music is muted while the stations are checked.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		// leaving the screen ends the loop after the round in progress, lets the music sound again
		// and ends the binding
		check.pause().stop().destroy();
		// Leaving the screen unmutes the music and unbinds the screen's mConnection.
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(check.get(), "mConnection")));
		// 10 s for a round in progress to finish, then 8 s more with the count unchanged: the loop
		// has stopped, having sent at most two reports since the click.
		Thread.sleep(10000);
		int rounds = Host.server().getRecords(JSONAction.UPDATE_CORRUPT.getAction()).size();
		Thread.sleep(8000);
		assertEquals(rounds, Host.server().getRecords(JSONAction.UPDATE_CORRUPT.getAction()).size());
		assertTrue(rounds <= before + 2);
	}

	@Test
	public void J16_ownStationsAddedEditedDeleted() throws Exception {
		home();
		InternetRadioOverview own = (InternetRadioOverview) StartApp.start(new Intent(app, InternetRadioOverview.class));
		own.findViewById(R.id.button_new).performClick();
		Intent add = nextIntent(InternetRadioEdit.class);
		Activity edit = StartApp.start(add);
		((TextView) edit.findViewById(R.id.iradio_title_edit)).setText("My Jazz");
		((TextView) edit.findViewById(R.id.iradio_url_edit)).setText(stream("s009"));
		Host.click(edit, R.id.button_save);
		assertTrue(edit.isFinishing());
		// The overview's list is reloaded only when the edit screen's result is handed back.
		shadowOf(own).receiveResult(add, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("My Jazz"), rows(own.getListView()));

		clickItem(own.getListView(), "My Jazz");
		Intent change = nextIntent(InternetRadioEdit.class);
		edit = StartApp.start(change);
		// Editing opens with the stored URL, and a save changes only the title.
		assertEquals(stream("s009"), text(edit, R.id.iradio_url_edit));
		((TextView) edit.findViewById(R.id.iradio_title_edit)).setText("My Jazz Club");
		Host.click(edit, R.id.button_save);
		shadowOf(own).receiveResult(change, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("My Jazz Club"), rows(own.getListView()));

		clickItem(own.getListView(), "My Jazz Club");
		change = nextIntent(InternetRadioEdit.class);
		edit = StartApp.start(change);
		Host.click(edit, R.id.button_delete);
		// The delete is confirmed in the dialog's positive button.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		shadowOf(own).receiveResult(change, Activity.RESULT_OK, null);
		assertEquals(0, rows(own.getListView()).size());

		FMOverview overview = (FMOverview) StartApp.start(new Intent(app, FMOverview.class));
		clickAt(overview.getListView(), 5);
		// Position 5 opens the add-station screen, whose button1 reads "OK".
		assertEquals("OK", text(next(FMAddStation.class), R.id.button1));
	}

	@Test
	public void J17_stationDetailsShown() throws Exception {
		home();
		FMOverview overview = (FMOverview) StartApp.start(new Intent(app, FMOverview.class));
		clickAt(overview.getListView(), 0);
		// Letter c lists the GBR jazz station.
		next(FMSearch.class).findViewById(R.id.buttonc).performClick();
		FMList stations = (FMList) next(FMList.class);
		longPress(stations.getListView(), "Central Jazz GBR");
		shadowOf(dialog()).clickOnItem(0);
		Activity detail = next(FMDetail.class);
		assertEquals("Central Jazz GBR", text(detail, R.id.text_fm_name));
		assertEquals("Smooth and modern jazz", text(detail, R.id.text_fm_description));
		assertEquals("jazz,swing,smooth", text(detail, R.id.text_fm_keywords));
		// The home and program links point at the station's pages on the stub server.
		assertEquals(Host.server().getBaseUrl() + "station/3/home", text(detail, R.id.text_fm_home));
		assertEquals(Host.server().getBaseUrl() + "station/3/program", text(detail, R.id.text_fm_program));
	}

	// ------------------------------------------------------------------ rules and error paths

	/** A dead stream: retries, then a replacement URL from the server, then the Stream Problem screen. */
	@Test
	public void deadStreamGetsReplacementThenStreamProblem() throws Exception {
		// Earlier reports are counted first, so the one this tune causes is read at that index.
		int reports = Host.server().getRecords(JSONAction.SEND_CORRUPTSTREAM.getAction()).size();
		tune("Xenon Electronic USA");
		// Up to 120 s for the retries and the replacement URL to fail before the Stream Problem
		// screen starts.
		Activity problem = started(FMCorruptStream.class, 120);
		List<?> sent = Host.server().getRecords(JSONAction.SEND_CORRUPTSTREAM.getAction());
		JSONObject asked = new JSONObject(sent.get(reports).toString());
		// The first new report is the service's request for station 24, the station tuned.
		assertEquals(24, asked.getInt("stationid"));
		// The server's replacement URL has been stored for station 24.
		assertEquals(stream("s024"), stationUrl(24));
		assertEquals("Stream Problem", text(problem, R.id.text_headline));
		// the screen's own report follows the service's request
		assertTrue(new JSONObject(sent.get(sent.size() - 1).toString()).has("streamname"));
	}

	/** After the trial the seek bar opens the upgrade screen and the stream is not shifted. */
	@Test
	public void timeShiftNeedsTheTrialOrFullVersion() throws Exception {
		HomeActivity home = play("Echo News NLD");
		Host.quiet();
		ObvizoPreferences pref = ObvizoPreferences.getInstance(app);
		SyncPreference sp = pref.getSyncPreference();
		// A first install five days back (5 × 86400000 ms) puts the app past its trial.
		sp.setFirstInstall(new Date(System.currentTimeMillis() - 5L * 86400000L));
		pref.setSyncPreference(sp);
		drag(home.findViewById(R.id.progress_bar), 0.5f);
		Intent i = Host.next();
		// The seek bar opens the billing screen.
		assertEquals(com.dorlenex.tracker.billing.PlayerBilling.class.getName(), i.getComponent().getClassName());
		Thread.sleep(1000);
		// After a further second, still only the first data source: the stream was not shifted.
		assertEquals(1, played.size());
	}

	/**
	 * Favourite entries (nothing in the app adds one yet: stored here as its playlist adapter
	 * offers) are listed, moved and deleted by their URL.
	 */
	@Test
	public void favouritesListedMovedAndDeleted() throws Exception {
		home();
		PlaylistOverview lists = (PlaylistOverview) StartApp.start(new Intent(app, PlaylistOverview.class));
		clickItem(lists.getListView(), "New playlist");
		Intent edit = nextIntent(PlaylistEdit.class);
		Activity editor = StartApp.start(edit);
		((TextView) editor.findViewById(R.id.playl_title_edit)).setText("Favourites");
		Host.click(editor, R.id.button_save);
		shadowOf(lists).receiveResult(edit, Activity.RESULT_OK, null);
		FmPlaylistDbAdapter db = FmPlaylistDbAdapter.getInstance(app);
		// The playlist at index 1 is taken as the Favourites list just created; the one at index 0
		// is there from the start.
		int id = db.getAllPlaylists().get(1).getId();
		db.insertPlaylistEntry(id, "Alpha Pop DEU", stream("s001"));
		db.insertPlaylistEntry(id, "Bravo Rock USA", stream("s002.pls"));

		clickItem(lists.getListView(), "Favourites");
		ListView entries = ((FavoritEntryList) next(FavoritEntryList.class)).getListView();
		assertEquals(Arrays.asList("Alpha Pop DEU", "Bravo Rock USA"), rows(entries));
		longPress(entries, "Bravo Rock USA");
		shadowOf(dialog()).clickOnItem(0);
		// Dialog item 0 moves the entry up one place.
		assertEquals(Arrays.asList("Bravo Rock USA", "Alpha Pop DEU"), rows(entries));
		longPress(entries, "Alpha Pop DEU");
		shadowOf(dialog()).clickOnItem(2);
		// Dialog item 2 deletes the entry.
		assertEquals(Arrays.asList("Bravo Rock USA"), rows(entries));
		tapRow(entries, "Bravo Rock USA");
		// A tap queues the entry by its stored URL.
		assertEquals(stream("s002.pls"), queued());
	}
}
