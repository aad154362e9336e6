package com.dorlenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.dorlenex.tracker.entities.SyncPreference;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The host's part for the job tests: a device with free space, the stub server as the app's
 * server, the launcher started from the manifest and each activity that the app asks for.
 */
public class Host {

	private static StubServer server;

	/** Starts the stub server once per test JVM on a free loopback port. */
	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = new StubServer(new File("stubs/stubserver"));
			server.start(0);
		}
		return server;
	}

	/**
	 * The app's server setting (SyncPreference.servername in simpleradio.cfg) pointed at the stub
	 * server. Written as a setting, so that the app's first start stays its first run.
	 */
	public static void pointAtServer() throws Exception {
		SyncPreference sp = new SyncPreference();
		sp.setServername(server().getBaseUrl());
		RuntimeEnvironment.getApplication().getSharedPreferences("simpleradio.cfg", Context.MODE_PRIVATE)
				.edit().putString("SYNCPREFERENCE", sp.toJson()).commit();
	}

	/**
	 * A fresh install run from the launcher through the first-run screens (station table,
	 * English, recording folder OK) to the home screen, with the stub server as the app's server.
	 */
	public static Activity toHome() throws Exception {
		StartApp.device();
		pointAtServer();
		StartApp.launch();
		Activity language = StartApp.start(next());
		language.findViewById(R.id.button_english).performClick();
		Activity firstRun = StartApp.start(next());
		firstRun.findViewById(R.id.button_ok).performClick();
		Activity home = StartApp.start(next());
		settle();
		assertEquals("com.dorlenex.tracker.ui.HomeActivity", home.getClass().getName());
		return home;
	}

	/** The next activity the app asks for (waits up to 10 s). */
	public static Intent next() throws Exception {
		Intent i = StartApp.nextStarted(10000);
		assertNotNull("the app started no activity", i);
		return i;
	}

	/** Lets the main looper and the app's background work run for a while (0.5 s). */
	public static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	/**
	 * Waits (up to 30 s each round) until the app's background tasks, such as the syncs started at
	 * home, have finished, so that none of them writes back settings that it read before the test's
	 * own. A task's result on the main looper may start the next task (a token sync, then the run
	 * entries' sync), so it ends only when a settled main looper has started none.
	 */
	public static void quiet() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Callable<Boolean> done = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
		do {
			waitFor("the app's background tasks", 30, done);
			settle();
			Thread.sleep(50);
		} while (!done.call() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Runs the main looper (and the app's background work) until done holds; fails after the given seconds. */
	public static void waitFor(String what, int seconds, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle();
			Thread.sleep(50);
		}
	}

	/** Runs the main looper until nothing is due. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view by id and lets the main looper run. */
	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
		idle();
	}
}
