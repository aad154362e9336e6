package com.dorlenex.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentManager;

import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.StartApp;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.preferences.ReleaseNotes;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** J1 start: the first-run gates, the set-up they leave and the home screen; the legacy home's tasks. */
@RunWith(RobolectricTestRunner.class)
public class UiShellStartTest {

	static String name(Intent i) {
		return i.getComponent().getClassName();
	}

	@Test
	public void J1_firstRunSetsUpAndShowsHome() throws Exception {
		Activity home = Host.toHome();
		FragmentManager fm = ((HomeActivity) home).getSupportFragmentManager();
		assertTrue(fm.findFragmentById(R.id.layout_stations) instanceof StationFragment);
		assertTrue(fm.findFragmentById(R.id.layout_player) instanceof EmptyPlayerFragment);
		assertTrue(fm.findFragmentById(R.id.layout_settings) instanceof SettingsFragment);
		assertTrue(fm.findFragmentById(R.id.layout_clock) instanceof ClockFragment);
		// the language chosen, the station table and the recording folder set up
		assertEquals("en", home.getSharedPreferences("simpleradio.cfg", Context.MODE_PRIVATE).getString("LANGUAGE", ""));
		assertFalse(FmDbAdapter.getInstance(home).getAlphaIndexList().isEmpty());
		FolderDbAdapter folders = FolderDbAdapter.getInstance(home);
		assertTrue(new File(folders.getLocalFolder(folders.getRadioFolderId(home)).getDirectory()).isDirectory());
		// the next start goes straight to the home screen
		Activity again = StartApp.launch();
		Host.settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(((HomeActivity) again).getSupportFragmentManager().findFragmentById(R.id.layout_stations) instanceof StationFragment);
	}

	/** Gates: too little space wins over the first run; without a card the first run goes to NoSdcard, not FirstRun. */
	@Test
	public void startGatesSpaceAndMissingCard() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(sd, 1 << 18, 100, 100);
		Host.pointAtServer();
		StartApp.launch();
		assertEquals("com.dorlenex.tracker.NotEnoughSpace", name(Host.next()));

		File noCard = new File(sd.getParentFile(), "nocard");
		ShadowEnvironment.setExternalStorageDirectory(noCard.toPath());
		ShadowStatFs.registerStats(noCard, 1 << 18, 1 << 18, 1 << 18);
		StartApp.launch();
		Activity language = StartApp.start(Host.next());
		Host.click(language, R.id.button_english);
		assertEquals("com.dorlenex.tracker.NoSdcard", name(Host.next()));
	}

	/** ReleaseNotes OK opens the legacy home, which sets up the stations on this version's first call, then shows the notes once. */
	@Test
	public void legacyHomeShowsReleaseNotesOnce() throws Exception {
		Activity home = Host.toHome();
		Activity notes = StartApp.start(new Intent(home, ReleaseNotes.class));
		Host.click(notes, R.id.button1);
		assertTrue(notes.isFinishing());
		Intent toMain = Host.next();
		assertEquals("com.dorlenex.tracker.main", name(toMain));
		StartApp.start(toMain);
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		Intent again = Host.next();
		assertEquals(ReleaseNotes.class.getName(), name(again));
		assertFalse(pd.isShowing());
		notes = StartApp.start(again);
		Host.click(notes, R.id.button1);
		Activity legacy = StartApp.start(Host.next());
		Host.settle();
		assertFalse(legacy.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
