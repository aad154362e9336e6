package com.dorlenex.tracker.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.billing.PlayerBilling;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.entities.RunEntry;
import com.dorlenex.tracker.ui.HomeActivity;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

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
		org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
		HomeActivity home = (HomeActivity) Host.toHome();
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		offerRunService();
		return home;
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

	int rows() {
		return RunEntryDbAdapter.getInstance(app).getLastRunEntryList().size();
	}

	/**
	 * The GPS's next fix, some metres north and east of the start, delivered when the app listens
	 * (the clock runs on until its next search); waits until the app has stored it.
	 */
	void fix(double north, double east) throws Exception {
		awaitSearch();
		int before = rows();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT0 + north / 111195.0);
		l.setLongitude(LON0 + east / (111195.0 * Math.cos(Math.toRadians(LAT0))));
		l.setAccuracy(8);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		long end = System.currentTimeMillis() + 15000;
		while (rows() == before && System.currentTimeMillis() < end) {
			Host.idle();
			Thread.sleep(50);
		}
		assertEquals("fix stored", before + 1, rows());
	}

	/** The clock runs on until the app listens to the GPS. */
	void awaitSearch() {
		for (int s = 0; s < 30 && shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); s++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	String text(HomeActivity home, int id) {
		return ((TextView) stations(home).findViewById(id)).getText().toString();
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
		Intent restart = shadowOf(app).getNextStartedService();
		assertNotNull("the alarm starts the run service", restart);
		assertEquals(RunService.class.getName(), app.getPackageManager().resolveService(restart, 0).serviceInfo.name);

		fix(0, 0);
		assertEquals("Pause", text(home, R.id.buttonStart));
		fix(40, 0);
		fix(80, 0);
		awaitSearch();
		stations(home).findViewById(R.id.buttonStart).performClick();
		fix(120, 0);
		stations(home).findViewById(R.id.buttonStart).performClick();
		fix(120, 40);
		fix(120, 80);
		fix(120, 120);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		String distance = text(home, R.id.text_distance);
		System.out.println("J28 screen: " + text(home, R.id.text_duration) + " / " + distance + " / "
				+ text(home, R.id.text_total_speed) + " / " + text(home, R.id.text_last_speed));

		List<RunEntry> entries = RunEntryDbAdapter.getInstance(app).getLastRunEntryList();
		assertEquals(7, entries.size());
		assertTrue(entries.get(3).isPause());

		stations(home).findViewById(R.id.buttonStop).performClick();
		Host.idle();
		entries = RunEntryDbAdapter.getInstance(app).getLastRunEntryList();
		assertEquals(6, entries.size());
		assertEquals("Start", text(home, R.id.buttonStart));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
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
		fix(0, 0);
		fix(40, 0);
		fix(80, 0);
		for (int s = 0; s < 70 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; s++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull("no speech after a minute", tts);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		System.out.println("J29 spoken: " + spoken);
		assertEquals(6, spoken.size());
		assertEquals("distance", spoken.get(0));
		assertEquals("80meters", spoken.get(1));
		assertEquals("total speed", spoken.get(2));
		assertEquals("current speed", spoken.get(4));
	}
}
