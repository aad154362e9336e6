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
import android.widget.Gallery;

import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.StartApp;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.preferences.ReleaseNotes;

import java.io.File;
import java.util.List;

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

	/**
	 * Host.toHome(); when the first home screen fails (two threads setting up the timestamp table at
	 * once), HomeActivity's catch-all restarts it, and the host follows that restart.
	 */
	public static Activity home() throws Exception {
		Activity home = Host.toHome();
		if (home.isFinishing()) {
			home = StartApp.start(Host.next());
			Host.settle();
		}
		return home;
	}

	static String name(Intent i) {
		return i.getComponent().getClassName();
	}

	/** The station table's first letters, once the start's station sync has filled it (up to 15 s). */
	static List<Character> stations(Context c) throws Exception {
		List<Character> letters = FmDbAdapter.getInstance(c).getAlphaIndexList();
		for (int i = 0; i < 30 && letters.isEmpty(); i++) {
			Host.settle();
			letters = FmDbAdapter.getInstance(c).getAlphaIndexList();
		}
		return letters;
	}

	@Test
	public void J1_firstRunSetsUpAndShowsHome() throws Exception {
		Activity home = home();
		FragmentManager fm = ((HomeActivity) home).getSupportFragmentManager();
		assertTrue(fm.findFragmentById(R.id.layout_stations) instanceof StationFragment);
		assertTrue(fm.findFragmentById(R.id.layout_player) instanceof EmptyPlayerFragment);
		assertTrue(fm.findFragmentById(R.id.layout_settings) instanceof SettingsFragment);
		assertTrue(fm.findFragmentById(R.id.layout_clock) instanceof ClockFragment);
		// the language chosen, the station table and the recording folder set up
		assertEquals("en", home.getSharedPreferences("simpleradio.cfg", Context.MODE_PRIVATE).getString("LANGUAGE", ""));
		assertFalse(stations(home).isEmpty());
		FolderDbAdapter folders = FolderDbAdapter.getInstance(home);
		assertTrue(new File(folders.getLocalFolder(folders.getRadioFolderId(home)).getDirectory()).isDirectory());
		// the next start goes straight to the home screen
		Activity again = StartApp.launch();
		Host.settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(((HomeActivity) again).getSupportFragmentManager().findFragmentById(R.id.layout_stations) instanceof StationFragment);
	}

	/** Gates: without a card the first run goes to NoSdcard, not FirstRun; too little space wins over the first run. */
	@Test
	public void startGatesMissingCardAndSpace() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		File noCard = new File(sd.getParentFile(), "nocard");
		ShadowEnvironment.setExternalStorageDirectory(noCard.toPath());
		ShadowStatFs.registerStats(noCard, 1 << 18, 1 << 18, 1 << 18);
		Host.pointAtServer();
		StartApp.launch();
		Activity language = StartApp.start(Host.next());
		Host.click(language, R.id.button_english);
		assertEquals("com.dorlenex.tracker.NoSdcard", name(Host.next()));

		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowStatFs.registerStats(sd, 1 << 18, 100, 100);
		StartApp.launch();
		assertEquals("com.dorlenex.tracker.NotEnoughSpace", name(Host.next()));
	}

	/**
	 * ReleaseNotes OK opens the legacy home, which sets up the stations on this version's first call and
	 * then shows the notes once; its footer gallery's last-played station queues it and opens the player's home.
	 */
	@Test
	public void legacyHomeReleaseNotesAndLastPlayedStation() throws Exception {
		Activity home = home();
		FmDbAdapter fm = FmDbAdapter.getInstance(home);
		FMStation station = fm.getFMStationList(MediaDbAdapter.SearchType.FIRSTLETTER, String.valueOf(stations(home).get(0))).get(0);
		// a station played before (as the radio service records it)
		FmPlaylistDbAdapter.getInstance(home).insertPlayHistory(station.getDecrUrl(), station.getName());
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
		Gallery gallery = (Gallery) legacy.findViewById(R.id.gallery_footer);
		gallery.performItemClick(gallery.getAdapter().getView(6, null, gallery), 6, 6);
		assertEquals(HomeActivity.class.getName(), name(Host.next()));
		assertEquals(station.getDecrUrl(), PlaylistDbAdapter.getInstance(home).getCurrentRadioUrl());
	}
}
