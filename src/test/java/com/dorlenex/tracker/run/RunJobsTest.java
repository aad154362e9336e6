package com.dorlenex.tracker.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.SimpleRadioApplication;
import com.dorlenex.tracker.StartApp;
import com.dorlenex.tracker.billing.PlayerBilling;
import com.dorlenex.tracker.entities.SyncDB;
import com.dorlenex.tracker.fm.db.BaseDbAdapter;
import com.dorlenex.tracker.fm.db.LocationDbAdapter;
import com.dorlenex.tracker.helper.RunStateHelper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.publicrun.db.PublicRunDbAdapter;
import com.dorlenex.tracker.publicrun.db.PublicRunEntryDbAdapter;
import com.dorlenex.tracker.publicrun.entities.PublicRun;
import com.dorlenex.tracker.publicrun.entities.PublicRunEntry;
import com.dorlenex.tracker.publicrun.ui.PublicRunsActivity;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.entities.Run;
import com.dorlenex.tracker.run.entities.RunEntry;
import com.dorlenex.tracker.run.entities.RunState;
import com.dorlenex.tracker.run.ui.MyRunsActivity;
import com.dorlenex.tracker.run.ui.MyRunsDetailActivity;
import com.dorlenex.tracker.run.ui.Publish;
import com.dorlenex.tracker.token.TokenAccept;
import com.dorlenex.tracker.token.TokenOverview;
import com.dorlenex.tracker.token.db.TokenDbAdapter;
import com.dorlenex.tracker.token.entities.Token;
import com.dorlenex.tracker.ui.HomeActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Run jobs J28-J33 from the app's start, with the host's GPS, TTS engine and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest {

	static final double LAT0 = 52.5200, LON0 = 13.4050;

	Application app;
	LocationManager lm;
	ServiceController<RunService> runService;
	boolean created;

	/** Home screen of a fresh install, with a GPS-only device. */
	HomeActivity home() throws Exception {
		HomeActivity home = (HomeActivity) Host.toHome();
		app = RuntimeEnvironment.getApplication();
		// only what the app asks for from here on
		shadowOf(app).clearNextStartedActivities();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		offerRunService();
		return home;
	}

	/** The GPS answers a search still running, so that the app's wait for it (a stopped run) ends with the test. */
	@After
	public void gpsAnswers() {
		if (lm != null && !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
			shadowOf(lm).simulateLocation(at(0, 0, 8));
			Host.idle();
		}
	}

	/**
	 * The host's RunService (the manifest's RUN_SERVICE), built and handed to the app's bindings
	 * of that intent; it is created when the app starts it (serve()).
	 */
	void offerRunService() {
		Intent i = new Intent("com.dorlenex.tracker.run.RUN_SERVICE").setPackage(app.getPackageName());
		runService = Robolectric.buildService(RunService.class, i);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, RunService.class),
				runService.get().onBind(i));
	}

	/** The app asked for its RunService: the host creates it once. */
	void serve() {
		Intent i = shadowOf(app).getNextStartedService();
		assertNotNull("the app asked for no service", i);
		assertEquals(RunService.class.getName(), app.getPackageManager().resolveService(i, 0).serviceInfo.name);
		if (!created) {
			created = true;
			runService.create();
		}
		while (shadowOf(app).getNextStartedService() != null) {
		}
		Host.idle();
	}

	View stations(HomeActivity home) {
		Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.layout_stations);
		return f.getView();
	}

	String text(HomeActivity home, int id) {
		return ((TextView) stations(home).findViewById(id)).getText().toString();
	}

	/** A GPS fix some metres north and east of the start, taken now. */
	static Location at(double north, double east, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT0 + north / 111195.0);
		l.setLongitude(LON0 + east / (111195.0 * Math.cos(Math.toRadians(LAT0))));
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * The GPS's next fix, some metres north and east of the start, delivered when the app listens
	 * (the clock runs on until its next search); waits until the app has stored it.
	 */
	void fix(double north, double east) throws Exception {
		awaitSearch();
		long before = RunEntryDbAdapter.getInstance(app).getLastRunEntryId();
		shadowOf(lm).simulateLocation(at(north, east, 8));
		Host.waitFor("the new run entry", 10, () -> RunEntryDbAdapter.getInstance(app).getLastRunEntryId() > before);
	}

	/**
	 * The clock runs on until the app listens to the GPS: it skips to what the app has due within
	 * the next 5 s (the search restarts 5 s after a result), else waits for the app's background work.
	 */
	void awaitSearch() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty() && System.currentTimeMillis() < end) {
			Host.idle();
			long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			if (next > 0 && next <= 5000) {
				// real time passes too: the app's last search ends its work after reporting
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next));
			} else {
				Thread.sleep(20);
			}
		}
	}

	/** A run recorded from the home screen: Start, the GPS fixes (metres north, east), Stop. */
	void recordRun(HomeActivity home, double[]... points) throws Exception {
		stations(home).findViewById(R.id.buttonStart).performClick();
		serve();
		for (double[] p : points) {
			fix(p[0], p[1]);
		}
		stations(home).findViewById(R.id.buttonStop).performClick();
		Host.idle();
	}

	static GoogleMap map(FragmentActivity a) {
		return ((MapView) a.getSupportFragmentManager().findFragmentById(R.id.layout_map).getView().findViewById(R.id.map)).getMap();
	}

	static ListAdapter list(FragmentActivity a) {
		return ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.layout_list)).getListAdapter();
	}

	static View row(FragmentActivity a, int position) {
		return list(a).getView(position, null, new FrameLayout(a));
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** The number in front of a distance text ("50 m", "80meters"). */
	static long metres(String text) {
		return Long.parseLong(text.replaceAll("^(\\d+).*$", "$1"));
	}

	/** My runs: the newest run selected, then Publish from the menu. */
	Publish publishScreen(HomeActivity home) throws Exception {
		home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(7)));
		MyRunsActivity runs = (MyRunsActivity) StartApp.start(Host.next());
		Host.idle();
		row(runs, 0).performClick();
		Host.idle();
		runs.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(11)));
		return (Publish) StartApp.start(Host.next());
	}

	void publish(Publish screen, String title, String description) throws Exception {
		((EditText) screen.findViewById(R.id.edit_title)).setText(title);
		((EditText) screen.findViewById(R.id.edit_description)).setText(description);
		Host.click(screen, R.id.button1);
	}

	/** The title of a public runs row. */
	static String title(FragmentActivity a, int position) {
		return ((TextView) row(a, position).findViewById(R.id.text1)).getText().toString().split("\n")[0];
	}

	/** The link in a share chooser the app opened. */
	static String sharedLink(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		return text.substring(text.indexOf("http://"));
	}

	/** The row's item of a token list: 0 share, 1 delete. */
	static void tokenAction(TokenOverview overview, int position, int item) {
		ListView l = overview.getListView();
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle();
	}

	static String tokenName(TokenOverview overview, int position) {
		ListView l = overview.getListView();
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(R.id.text1)).getText().toString();
	}

	/** The app's data cleared (databases, settings): the next start is a new install. */
	void wipe() {
		for (BaseDbAdapter.DB d : BaseDbAdapter.DB.values()) {
			if (((SimpleRadioApplication) app).getDB(d) != null) {
				((SimpleRadioApplication) app).getDB(d).close();
			}
		}
		for (String db : app.databaseList()) {
			app.deleteDatabase(db);
		}
		File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs");
		for (String f : prefs.list()) {
			app.getSharedPreferences(f.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
		}
	}

	@Test
	public void J28_runRecordedPausedContinuedStopped() throws Exception {
		HomeActivity home = home();
		stations(home).findViewById(R.id.buttonStart).performClick();
		serve();
		Host.idle();

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(20000, alarm.interval);
		shadowOf(am).fireAlarm(alarm);
		Host.idle();
		// the alarm's wake lock outlasts the receiver, so the device stays awake for the start
		assertEquals("receive wakelock", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent restart = shadowOf(app).getNextStartedService();
		assertNotNull("the alarm starts the run service", restart);
		assertEquals(RunService.class.getName(), app.getPackageManager().resolveService(restart, 0).serviceInfo.name);

		fix(0, 0);
		assertEquals("Pause", text(home, R.id.buttonStart));
		assertEquals("active", text(home, R.id.text_trackingstate));
		fix(40, 0);
		fix(80, 0);
		// paused while the app searches: that fix is stored as a pause, the next section not counted
		awaitSearch();
		stations(home).findViewById(R.id.buttonStart).performClick();
		assertEquals("continue", text(home, R.id.buttonStart));
		fix(120, 0);
		// standing still
		Thread.sleep(1000);
		stations(home).findViewById(R.id.buttonStart).performClick();
		fix(160, 0);
		fix(200, 0);
		fix(200, 40);
		fix(200, 80);
		// the screen's 10 s refresh
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(240, metres(text(home, R.id.text_distance)), 3);
		assertTrue(text(home, R.id.text_duration).matches("\\d\\d:\\d\\d"));
		assertFalse(text(home, R.id.text_duration).equals("00:00"));
		assertTrue(text(home, R.id.text_total_speed).matches("[1-9][0-9]*[.,]\\d{3} km/h"));
		assertTrue(text(home, R.id.text_last_speed).matches("[1-9][0-9]*[.,]\\d{3} km/h"));
		List<RunEntry> entries = RunEntryDbAdapter.getInstance(app).getLastRunEntryList();
		assertEquals(8, entries.size());
		assertTrue(entries.get(3).isPause());
		long duration = new Run(app).getDuration();

		// Stop: the straight stretch's point at 80 m is dropped; the pause and the point after it
		// are kept, so the stored run's time is the one shown before Stop
		stations(home).findViewById(R.id.buttonStop).performClick();
		Host.idle();
		entries = RunEntryDbAdapter.getInstance(app).getLastRunEntryList();
		assertEquals(7, entries.size());
		assertEquals(duration, new Run(app).getDuration());
		assertEquals(LAT0 + 120 / 111195.0, entries.get(2).getLatitude(), 1e-9);
		assertTrue(entries.get(2).isPause());
		assertEquals("Start", text(home, R.id.buttonStart));
		assertEquals(RunState.State.NONE, RunStateHelper.getRunState(app));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		// the screen's end also ends its binding to the run service that Start made
		Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.layout_stations);
		home.getSupportFragmentManager().beginTransaction().remove(shown).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(shown, "mConnection")));
		// a run's time reads the same in a zone with a half-hour offset
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			assertEquals("12:34", new Run(app).getDurationAsString(754000));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void J29_progressSpokenAtTheChosenInterval() throws Exception {
		HomeActivity home = home();
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		// over 1 min: only the full version, else the billing screen and nothing saved
		stations(home).findViewById(R.id.text_speakintervall).performClick();
		serve();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(PlayerBilling.class.getName(), Host.next().getComponent().getClassName());
		assertEquals("1 min", text(home, R.id.text_speakintervall));
		stations(home).findViewById(R.id.text_speakintervall).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(60000, ObvizoPreferences.getInstance(app).getSyncPreference().getSpeakint());

		stations(home).findViewById(R.id.buttonStart).performClick();
		serve();
		long started = SystemClock.uptimeMillis();
		fix(0, 0);
		fix(40, 0);
		fix(80, 0);
		for (int s = 0; s < 70 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; s++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull("no speech after a minute", tts);
		assertTrue(SystemClock.uptimeMillis() - started >= 60000);
		// the device's speech engine is ready
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		assertEquals(6, spoken.size());
		assertEquals("distance", spoken.get(0));
		assertEquals(80, metres(spoken.get(1)), 2);
		assertTrue(spoken.get(1).endsWith("meters"));
		assertEquals("total speed", spoken.get(2));
		assertTrue(spoken.get(3).matches("[1-9][0-9]*[.,]\\d{3}kilometers per hour"));
		assertEquals("current speed", spoken.get(4));
		stations(home).findViewById(R.id.buttonStop).performClick();
	}

	@Test
	public void J30_myRunsListedDrawnEditedDeleted() throws Exception {
		HomeActivity home = home();
		recordRun(home, new double[] {0, 0}, new double[] {40, 30}, new double[] {80, 60});
		home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(7)));
		MyRunsActivity runs = (MyRunsActivity) StartApp.start(Host.next());
		Host.idle();
		assertEquals(1, list(runs).getCount());
		TextView date = (TextView) row(runs, 0).findViewById(R.id.text1);
		assertTrue(date.getText().toString(), date.getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		row(runs, 0).performClick();
		Host.idle();

		// the track: 2 coloured sections, a marker at the start and at the end
		GoogleMap map = map(runs);
		assertEquals(2, map.getPolylines().size());
		assertEquals(2, map.getMarkers().size());
		Marker end = map.getMarkers().get(1);
		LatLng moved = new LatLng(end.getPosition().latitude + 0.0002, end.getPosition().longitude);
		end.setPosition(moved);
		map.getOnMarkerDragListener().onMarkerDragEnd(end);
		RunEntry dragged = RunEntryDbAdapter.getInstance(app).getRunEntry(Long.parseLong(end.getSnippet()));
		assertEquals(moved.latitude, dragged.getLatitude(), 1e-9);
		assertEquals(0f, dragged.getAccuracy(), 0f);
		map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0));
		assertTrue(Host.next().getData().toString().startsWith("google.streetview:cbll=52.52,13.405"));

		// a tap beside the first section shows that section
		map.getOnMapClickListener().onMapClick(new LatLng(LAT0 + 20 / 111195.0, LON0));
		Activity detail = StartApp.start(Host.next());
		assertEquals("section distance", ((TextView) detail.findViewById(R.id.label_distance)).getText().toString());
		assertEquals(50, metres(((TextView) detail.findViewById(R.id.text_distance)).getText().toString()), 2);

		// the newest run alone on the map
		MyRunsDetailActivity alone = (MyRunsDetailActivity) StartApp.start(new Intent(app, MyRunsDetailActivity.class));
		Host.idle();
		assertEquals(2, map(alone).getPolylines().size());

		row(runs, 0).findViewById(R.id.buttonDelete).performClick();
		confirm();
		assertEquals(0, list(runs).getCount());
		assertTrue(RunEntryDbAdapter.getInstance(app).getRunList().isEmpty());
	}

	@Test
	public void J31_runPublishedAndSent() throws Exception {
		HomeActivity home = home();
		recordRun(home, new double[] {0, 0}, new double[] {40, 30}, new double[] {80, 60});
		Publish screen = publishScreen(home);
		// a title is required
		Host.click(screen, R.id.button1);
		assertEquals("Please fill title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(PublicRunDbAdapter.getInstance(app).getSynchronizePublicRunList().isEmpty());

		publish(screen, "Morning loop", "Along the river");
		assertEquals(PublicRunsActivity.class.getName(), Host.next().getComponent().getClassName());
		final PublicRunDbAdapter runs = PublicRunDbAdapter.getInstance(app);
		final PublicRunEntryDbAdapter entries = PublicRunEntryDbAdapter.getInstance(app);
		final long id = runs.getLastPublicRunId();
		Host.waitFor("the synced public run entries", 10, () -> {
			List<PublicRunEntry> list = entries.getPublicRunEntryList(id);
			return list.size() == 3 && list.get(2).getSyncState() == SyncDB.SyncState.DBSYNCHRONIZED;
		});
		PublicRun run = runs.getPublicRunWithEntries(id);
		assertEquals("Morning loop", run.getTitle());
		assertEquals("Along the river", run.getDescription());
		assertEquals(SyncDB.SyncState.DBSYNCHRONIZED, run.getSyncState());
		assertTrue(run.getSyncid() > 0);
		assertEquals(100, run.getDistance(), 2);
		for (PublicRunEntry e : run.getRunEntryList()) {
			assertTrue(e.getSyncid() > 0);
			assertEquals(run.getSyncid(), e.getRunsyncid());
		}
	}

	@Test
	public void J32_publicRunsNearbyByDistance() throws Exception {
		HomeActivity home = home();
		recordRun(home, new double[] {10000, 0}, new double[] {10040, 30});
		publish(publishScreen(home), "Park loop", "Flat and green");
		Host.next();
		recordRun(home, new double[] {12000, 0}, new double[] {12040, 30});
		publish(publishScreen(home), "Hill climb", "");
		PublicRunsActivity near = (PublicRunsActivity) StartApp.start(Host.next());
		Host.idle();
		// nearest first, seen from the last fix
		assertEquals("Hill climb", title(near, 0));
		assertEquals("Park loop", title(near, 1));
		String parkRow = ((TextView) row(near, 1).findViewById(R.id.text1)).getText().toString();
		assertTrue(parkRow, parkRow.matches("(?s).*distance: 2\\.0\\d km.*track length: 5\\d m.*"));

		// my location: a fresh fix at the park
		near.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(1)));
		awaitSearch();
		shadowOf(lm).simulateLocation(at(10010, 0, 8));
		Host.waitFor("the nearby run", 10, () -> title(near, 0).equals("Park loop"));
		assertEquals(1, map(near).getPolylines().size());

		near.getSupportFragmentManager().findFragmentById(R.id.layout_map).getView().findViewById(R.id.buttonDetail).performClick();
		Activity detail = StartApp.start(Host.next());
		assertEquals("Park loop", ((TextView) detail.findViewById(R.id.text_headline)).getText().toString());
		assertEquals("Flat and green", ((TextView) detail.findViewById(R.id.text_description)).getText().toString());
		assertEquals(50, metres(((TextView) detail.findViewById(R.id.text_distance)).getText().toString()), 2);
		near.getSupportFragmentManager().findFragmentById(R.id.layout_map).getView().findViewById(R.id.buttonGlobal).performClick();
		PublicRun park = PublicRunDbAdapter.getInstance(app).getPublicRunWithEntries(PublicRunDbAdapter.getInstance(app)
				.getPublicRunList(LocationDbAdapter.getInstance(app).getLastLocation()).get(0).getId());
		assertEquals("google.navigation:ll=" + park.getLatitude() + "," + park.getLongitude() + "&mode=w",
				Host.next().getData().toString());

		// my own run deleted: gone from the list with its entries, and from the server
		int hill = -1;
		for (int i = 0; i < list(near).getCount(); i++) {
			if (title(near, i).equals("Hill climb")) {
				hill = i;
			}
		}
		final PublicRun mine = (PublicRun) list(near).getItem(hill);
		row(near, hill).findViewById(R.id.buttonDelete).performClick();
		confirm();
		for (int i = 0; i < list(near).getCount(); i++) {
			assertFalse(title(near, i).equals("Hill climb"));
		}
		assertTrue(PublicRunEntryDbAdapter.getInstance(app).getPublicRunEntryList(mine.getId()).isEmpty());
		Host.waitFor("the deleted public run", 10, () -> PublicRunDbAdapter.getInstance(app).getPublicRun(mine.getId()).getId() == 0);
	}

	@Test
	public void J33_tokenSharedAcceptedEntriesTraded() throws Exception {
		HomeActivity home = home();
		recordRun(home, new double[] {0, 0}, new double[] {40, 30});
		// quick sync: a 6 h token for the last run, its link shared at once
		home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(8)));
		String quickLink = sharedLink(Host.next());
		TokenOverview overview = (TokenOverview) StartApp.start(Host.next());
		Token quick = TokenDbAdapter.getInstance(app).getTokenList().get(0);
		assertEquals("http://www.radiotracker.example/simpletracker/" + quick.getKey(), quickLink);
		assertEquals(10, quick.getKey().length());

		// a named token, tracks from today
		overview.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(1)));
		Activity detail = StartApp.start(Host.next());
		((EditText) detail.findViewById(R.id.edit_name)).setText("Anna's run");
		Host.click(detail, R.id.button_valid_from);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.click(detail, R.id.button1);
		overview = (TokenOverview) StartApp.start(Host.next());
		assertEquals(2, overview.getListAdapter().getCount());
		assertEquals("Anna's run", tokenName(overview, 1));
		tokenAction(overview, 1, 0);
		Token anna = TokenDbAdapter.getInstance(app).getTokenList().get(1);
		assertEquals("http://www.tracker-links.example/simpletracker/" + anna.getKey(), sharedLink(Host.next()));
		tokenAction(overview, 1, 1);
		confirm();
		assertEquals(1, overview.getListAdapter().getCount());
		// tracks of any date: the token starts at the epoch
		overview.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(1)));
		detail = StartApp.start(Host.next());
		((EditText) detail.findViewById(R.id.edit_name)).setText("All runs");
		Host.click(detail, R.id.button_valid_from);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Host.click(detail, R.id.button1);
		assertEquals(0, TokenDbAdapter.getInstance(app).getTokenList().get(1).getStartDate().getTime());

		// a second install opens the quick sync link and accepts it, once the first one's syncs have ended
		Host.quiet();
		wipe();
		Host.toHome();
		// only what the app asks for from here on
		shadowOf(app).clearNextStartedActivities();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(quickLink)).addCategory(Intent.CATEGORY_BROWSABLE);
		for (String other : new String[] {"www.tracker-links.example", "www.vendor.example"}) {
			Intent i = new Intent(view).setData(Uri.parse(quickLink.replace("www.radiotracker.example", other)));
			assertEquals(TokenAccept.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		}
		ResolveInfo browser = app.getPackageManager().resolveActivity(view, 0);
		assertEquals(TokenAccept.class.getName(), browser.activityInfo.name);
		Activity accept = StartApp.start(view.setClassName(app, browser.activityInfo.name));
		Host.click(accept, R.id.button1);
		overview = (TokenOverview) StartApp.start(Host.next());
		assertEquals(quick.getName(), tokenName(overview, 0));
		// the partner's entries after the token's start arrive
		Host.waitFor("the two run entries", 10, () -> RunEntryDbAdapter.getInstance(app).getLastRunEntryList().size() == 2);
		List<RunEntry> partner = RunEntryDbAdapter.getInstance(app).getLastRunEntryList();
		assertEquals(LAT0, partner.get(0).getLatitude(), 1e-9);
		assertEquals(LAT0 + 40 / 111195.0, partner.get(1).getLatitude(), 1e-9);
	}

	@Test
	public void runNeedsGpsOnAndFineFixes() throws Exception {
		HomeActivity home = home();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		stations(home).findViewById(R.id.buttonStart).performClick();
		Host.idle();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(RunState.State.NONE, RunStateHelper.getRunState(app));
		confirm();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Host.next().getAction());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		stations(home).findViewById(R.id.buttonStart).performClick();
		serve();
		awaitSearch();
		shadowOf(lm).simulateLocation(at(0, 0, 150));
		Host.idle();
		// the next search: the coarse fix started no run
		awaitSearch();
		assertEquals(0, RunEntryDbAdapter.getInstance(app).getLastRunEntryId());
		assertEquals(RunState.State.INIT, RunStateHelper.getRunState(app));
		fix(0, 0);
		assertEquals(RunState.State.STARTED, RunStateHelper.getRunState(app));
		assertEquals(1, RunEntryDbAdapter.getInstance(app).getLastRunEntryList().size());
		stations(home).findViewById(R.id.buttonStop).performClick();
	}
}
