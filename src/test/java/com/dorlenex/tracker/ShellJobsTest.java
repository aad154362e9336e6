/*
 * Drives the app under Robolectric through three user jobs: feedback sent to the stub server, the
 * close button ending an active run, and the screens that guard the start. Host brings the app to
 * the home screen and supplies the server, and StartApp builds each activity the app asks for.
 * Each step clicks a view, lets the main looper run, then checks the next started intent, the
 * latest dialog or the stored state.
 */
package com.dorlenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlenex.tracker.fm.db.RunStateDbAdapter;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.media.ExpiredView;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.ObvizoUpdate;
import com.dorlenex.tracker.preferences.OnlyInFullVersion;
import com.dorlenex.tracker.run.entities.RunState;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** J5 feedback, J6 close, J7 guard screens. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

	/**
	 * Clicks the list row at the given position and builds whatever activity that click asks for.
	 * It fails through Host.next if nothing is asked for in time.
	 */
	static Activity listItem(Activity a, int position) throws Exception {
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		lv.performItemClick(null, position, position);
		Host.idle();
		return StartApp.start(Host.next());
	}

	static String texts(Activity a) {
		// Joins the texts of all visible views in the window into one string, which also serves as
		// the failure message.
		return StartApp.texts(a.getWindow().getDecorView(), new ArrayList<String>()).toString();
	}

	@Test
	public void J5_feedbackSentToTheServer() throws Exception {
		Activity home = Host.toHome();
		Host.click(home, R.id.buttonSettings);
		Activity overview = StartApp.start(Host.next());
		// Row 5 of the settings list must open Feedback; if the row order changes, the next
		// assertion fails.
		Activity feedback = listItem(overview, 5);
		assertEquals("com.dorlenex.tracker.preferences.Feedback", feedback.getClass().getName());

		// an empty text gets a reminder and sends nothing
		Host.click(feedback, R.id.button1);
		AlertDialog reminder = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please fill feedback-text", shadowOf(reminder).getMessage().toString());

		((EditText) feedback.findViewById(R.id.feedb_text_edit)).setText("The timer is great");
		// The stub server keeps records for the whole test JVM, so the count read before sending
		// is the baseline rather than zero.
		int before = Host.server().getRecords(137).size();
		Host.click(feedback, R.id.button1);
		List<JsonObject> sent = Host.server().getRecords(137);
		// The send happens in the background, so this polls up to 100 times at 50 ms, about 5 s,
		// for a new record.
		for (int i = 0; i < 100 && sent.size() == before; i++) {
			Thread.sleep(50);
			sent = Host.server().getRecords(137);
		}
		assertEquals(before + 1, sent.size());
		assertEquals("The timer is great", sent.get(before).get("feedback").getAsString());
	}

	@Test
	public void J6_closeStopsPlayersAndRun() throws Exception {
		Activity home = Host.toHome();
		// a run is on
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS enabled, pressing Start moves the stored run state to INIT.
		Host.click(home, R.id.buttonStart);
		assertEquals(RunState.State.INIT, RunStateDbAdapter.getInstance(home).getState());
		Host.click(home, R.id.buttonClose);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the confirmation finishes home and asks for a close screen marked by the
		// isclose extra.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(home.isFinishing());
		Intent i = Host.next();
		assertTrue(i.getBooleanExtra("isclose", false));
		Activity close = StartApp.start(i);
		assertTrue(texts(close), texts(close).contains("please wait"));

		assertFalse(close.isFinishing());
		// The close screen must stay open at first and finish within 2100 ms of main-looper time.
		// Idling advances that virtual time without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(close.isFinishing());
		Timestamp ts = TimestampDbAdapter.getInstance(close).getTimestamp();
		// Closing must set both stop flags and bring the run state back to NONE.
		assertTrue(ts.isFmstop() && ts.isMediastop());
		assertEquals(RunState.State.NONE, RunStateDbAdapter.getInstance(close).getState());
	}

	@Test
	public void J7_guardScreens() throws Exception {
		// too little free space: the start hands over to NotEnoughSpace
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		StartApp.launch();
		Activity space = StartApp.start(Host.next());
		assertEquals(NotEnoughSpace.class, space.getClass());
		assertTrue(texts(space), texts(space).contains("Not enough space"));

		// NoSdcard: a directory chosen by the user becomes the config path, then FirstRun
		Activity noSdcard = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), NoSdcard.class));
		Host.click(noSdcard, R.id.button_configdir);
		Intent pickIntent = Host.next();
		Activity picker = StartApp.start(pickIntent);
		// A folder under the app's files directory, created so the picker can list it.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		dir.mkdirs();
		ListView lv = (ListView) picker.findViewById(android.R.id.list);
		List<File> path = new ArrayList<File>();
		// Builds the chain of folders from the top down to dir. For example, /a/b/config gives
		// [/a, /a/b, /a/b/config]; the root is not added because its parent is null.
		for (File f = dir.getAbsoluteFile(); f.getParentFile() != null; f = f.getParentFile()) {
			path.add(0, f);
		}
		for (File f : path) {
			int pos = -1;
			// Finds this folder's path among the list items by string comparison; if several
			// match, the last one wins.
			for (int p = 0; p < lv.getAdapter().getCount(); p++) {
				if (f.getPath().equals(lv.getAdapter().getItem(p))) {
					pos = p;
				}
			}
			// Relies on each click opening that folder, so the next lookup searches its children.
			lv.performItemClick(null, pos, pos);
		}
		Host.click(picker, R.id.button_ok);
		// Hands the picker's result code and intent to NoSdcard as the answer to the intent it
		// started.
		shadowOf(noSdcard).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(dir.getAbsolutePath(), ObvizoPreferences.getInstance(noSdcard).getConfigPath());
		assertEquals(FirstRun.class.getName(), Host.next().getComponent().getClassName());

		// ObvizoUpdate sends the user to the store
		Activity update = StartApp.start(new Intent(noSdcard, ObvizoUpdate.class));
		Host.click(update, R.id.button1);
		// The store link searches by the app's package name.
		assertEquals(Uri.parse("market://search?q=pname:com.dorlenex.tracker"), Host.next().getData());

		Activity noPremium = StartApp.start(new Intent(noSdcard, NoPremium.class));
		assertTrue(texts(noPremium).contains("Premium feature"));
		Host.click(noPremium, R.id.button_close);
		assertTrue(noPremium.isFinishing());

		Activity only = StartApp.start(new Intent(noSdcard, OnlyInFullVersion.class));
		assertEquals("This function is only available in the full version",
				((TextView) only.findViewById(R.id.text_onlyinfullversion)).getText().toString());
		Host.click(only, R.id.button_ok);
		assertTrue(only.isFinishing());

		Activity expired = StartApp.start(new Intent(noSdcard, ExpiredView.class));
		// The expired screen is only checked to show its text view.
		assertTrue(expired.findViewById(R.id.text_expired) instanceof TextView);
	}
}
