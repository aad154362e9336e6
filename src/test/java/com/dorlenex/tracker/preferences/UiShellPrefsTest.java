/*
 * Drives the language, settings, help and info screens from the home screen. Each step takes the
 * intent that Host.next returns and starts its activity with StartApp.start. Helpers move Home →
 * Overview → OverviewSub, tap list rows and pick dialog items. Host.idle runs after each tap and
 * choice so posted work finishes before the next check. The tests then read results back through
 * the preference, folder and media database singletons, and by the class names or data of outgoing
 * intents.
 */
package com.dorlenex.tracker.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.StartApp;
import com.dorlenex.tracker.billing.PlayerBilling;
import com.dorlenex.tracker.entities.SimpleTrackerStatistik;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.ui.HomeActivity;
import com.dorlenex.tracker.ui.UiShellStartTest;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.TexteDE;
import com.obvizo.library.i18n.TexteEN;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2 language, J3 settings, J4 help and info pages, each driven from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class UiShellPrefsTest {

	/** Home → settings button → Overview. */
	static Activity overview(Activity home) throws Exception {
		Host.click(home, R.id.buttonSettings);
		// Host.next yields the intent the click fired; StartApp.start builds the activity it
		// names.
		return StartApp.start(Host.next());
	}

	/** Home → Overview → preferences (position 3) → OverviewSub. */
	static Activity settings(Activity home) throws Exception {
		Activity overview = overview(home);
		tap(overview, 3);
		return StartApp.start(Host.next());
	}

	static void tap(Activity a, int pos) {
		ListView lv = ((ListActivity) a).getListView();
		// performItemClick needs a row view, so the adapter builds a fresh one (null convertView);
		// the position also serves as the row id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Host.idle();
	}

	/** Picks a row of the dialog list that the app shows. */
	static void choose(int which) {
		// Only list dialogs have items; the index counts rows from the top of the most recently
		// shown dialog.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(which);
		Host.idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Folder radioFolder(Activity a) {
		FolderDbAdapter f = FolderDbAdapter.getInstance(a);
		// The radio folder's id is looked up through the activity, then its folder row is read
		// from the local folder table.
		return f.getLocalFolder(f.getRadioFolderId(a));
	}

	@Test
	public void J2_languageChoiceSwitchesTheTexts() throws Exception {
		Activity home = UiShellStartTest.home();
		// Before any choice, the home screen shows the English text.
		assertEquals(new TexteEN().get(T.DISTANCE), text(home, R.id.label_distance));
		Activity sub = settings(home);
		// Row 0 of OverviewSub opens the language page.
		tap(sub, 0);
		Activity language = StartApp.start(Host.next());
		Host.click(language, R.id.button_german);
		// Picking German starts a new home screen; settle lets it finish before its label is read.
		Activity home2 = StartApp.start(Host.next());
		Host.settle();
		assertTrue(home2 instanceof HomeActivity);
		String german = new TexteDE().get(T.DISTANCE);
		// The two texts must differ, or the last assertion would also pass with English still
		// shown.
		assertNotEquals(new TexteEN().get(T.DISTANCE), german);
		assertEquals(german, text(home2, R.id.label_distance));
	}

	@Test
	public void J3_settingsThemeDirectoryAndSpeakInterval() throws Exception {
		Activity home = UiShellStartTest.home();
		// theme: Green, then the restarted home screen carries the green theme attributes
		Activity sub = settings(home);
		// Row 1 opens the theme list; item 1 is Green, after which the settings page finishes and
		// home starts again.
		tap(sub, 1);
		choose(1);
		assertTrue(sub.isFinishing());
		Activity home2 = StartApp.start(Host.next());
		Host.settle();
		TypedArray ta = home2.obtainStyledAttributes(R.styleable.Theme);
		// Theme attributes 2 and 4 must resolve to the green colors; 0 is the default returned if
		// an attribute is absent.
		assertEquals(home2.getResources().getColor(R.color.green_background), ta.getColor(2, 0));
		assertEquals(home2.getResources().getColor(R.color.green_text_selected), ta.getColor(4, 0));

		// recording directory: up from the radio folder, pick Music, OK
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		// The folder holds one MP3 so that choosing it as the recording directory has a file to
		// register.
		new File(music, "song.mp3").createNewFile();
		sub = settings(home2);
		tap(sub, 2);
		Intent pick = Host.next();
		// The picker opens at the radio folder's current directory, passed in the "startdir"
		// extra.
		assertEquals(radioFolder(sub).getDirectory(), pick.getStringExtra("startdir"));
		Activity picker = StartApp.start(pick);
		// Row 0 of the picker moves up one level, which should list Music.
		tap(picker, 0);
		ListView lv = ((ListActivity) picker).getListView();
		// The anonymous ArrayList collects every row's path so indexOf can find Music; it gives -1
		// if Music is not listed.
		int row = new ArrayList<String>() {{
			for (int i = 0; i < lv.getCount(); i++) add((String) lv.getItemAtPosition(i));
		}}.indexOf(music.getPath());
		// Row 0 is the up entry, so Music must appear at a later row.
		assertTrue("Music not listed after up", row > 0);
		tap(picker, row);
		Host.click(picker, R.id.button_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Robolectric does not send the result back by itself, so the picker's code and intent are
		// passed to the settings page by hand.
		shadowOf(sub).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(music.getPath(), radioFolder(sub).getDirectory());
		String song = music.getPath() + "/song.mp3";
		// Setting the directory registers song.mp3 in the media database under its full path.
		assertEquals(song, MediaDbAdapter.getInstance(sub).getMedia(song).getUrl());

		// speak interval: deactivated is saved, home follows
		tap(sub, 3);
		// Item 0 deactivates speaking, which is stored as an interval of 0.
		choose(0);
		assertEquals(0L, ObvizoPreferences.getInstance(sub).getSyncPreference().getSpeakint());
		assertEquals(HomeActivity.class.getName(), Host.next().getComponent().getClassName());
	}

	@Test
	public void J4_helpAndInfoPages() throws Exception {
		Activity home = UiShellStartTest.home();
		// Help from the action bar: sections shown; upgrade leads to billing (not full version)
		((HomeActivity) home).onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(10)));
		Activity help = StartApp.start(Host.next());
		TexteEN en = new TexteEN();
		assertTrue(text(help, R.id.text_cutmp3).length() > 0);
		assertEquals(en.get(T.HELP), text(help, R.id.text_headline));
		Host.click(help, R.id.button_upgrade);
		assertEquals(PlayerBilling.class.getName(), Host.next().getComponent().getClassName());
		// Help finishes itself when it hands off to billing.
		assertTrue(help.isFinishing());
		// the cutmp3 jump (as RadioFile asks for it)
		Activity cut = StartApp.start(new Intent(home, Help.class).putExtra("cutmp3", true));
		Host.settle();
		ScrollView scroll = (ScrollView) cut.findViewById(R.id.scroll_main);
		int top = cut.findViewById(R.id.text_cutmp3).getTop();
		// The view has scrolled down, and the section's top lies inside the visible window from
		// scrollY to scrollY plus height.
		assertTrue(scroll.getScrollY() > 0 && scroll.getScrollY() <= top && top < scroll.getScrollY() + scroll.getHeight());

		// sister apps (none installed): info pages whose Install opens the store; more apps
		Activity overview = overview(home);
		String[] pkgs = { "com.dorlenex.player", "com.carfinder", "com.shopping.light" };
		// Overview rows 6 to 8 map to pkgs[pos - 6].
		for (int pos = 6; pos <= 8; pos++) {
			tap(overview, pos);
			Activity page = StartApp.start(Host.next());
			assertTrue(text(page, R.id.text_body).length() > 0);
			Host.click(page, R.id.button1);
			// With no sister app installed, Install opens the store's details page for that
			// package.
			assertEquals("market://details?id=" + pkgs[pos - 6], Host.next().getDataString());
		}
		tap(overview, 9);
		// Row 9 opens a store search instead of an info page.
		assertEquals("market://search?q=pub:Vendor", Host.next().getDataString());

		// TextOnly: headline, body, OK with startHome leads home
		Activity textOnly = StartApp.start(new Intent(home, com.dorlenex.tracker.TextOnly.class)
				.putExtra("headline", "Full Version").putExtra("body", en.get(T.TEXT_FULL_VERSION)).putExtra("startHome", true));
		assertEquals("Full Version", text(textOnly, R.id.text_headline));
		Host.click(textOnly, R.id.button1);
		assertEquals(HomeActivity.class.getName(), Host.next().getComponent().getClassName());

		// MapHelp from the map button (first time only), TokenHelp from the token overview
		Host.click(home, R.id.buttonMap);
		Activity mapHelp = StartApp.start(Host.next());
		assertEquals("Map " + en.get(T.HELP), text(mapHelp, R.id.text_headline));
		// Showing MapHelp once clears the help flag, so the next map tap skips it.
		assertFalse(ObvizoPreferences.getInstance(home).getSyncPreference().isHelp());
		Host.click(mapHelp, R.id.button1);
		assertEquals("com.dorlenex.tracker.run.ui.MyRunsActivity", Host.next().getComponent().getClassName());
		((HomeActivity) home).onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(3)));
		Host.settle();
		Host.click(home, R.id.buttonMap);
		// On the second map tap, MyRunsActivity opens at once, without MapHelp.
		assertEquals("com.dorlenex.tracker.run.ui.MyRunsActivity", Host.next().getComponent().getClassName());
		// The Overview started earlier is reused; row 2 opens the token overview.
		tap(overview, 2);
		Activity tokens = StartApp.start(Host.next());
		Host.click(tokens, R.id.button1);
		Activity tokenHelp = StartApp.start(Host.next());
		assertEquals("Sync " + en.get(T.HELP), text(tokenHelp, R.id.text_headline));
		Host.click(tokenHelp, R.id.button1);
		// OK in TokenHelp returns to TokenOverview.
		assertEquals("com.dorlenex.tracker.token.TokenOverview", Host.next().getComponent().getClassName());
	}

	/** Speak interval over 1 min without the full version goes to billing and keeps the value; Cancel in the picker keeps the folder. */
	@Test
	public void settingsGatesAndCancel() throws Exception {
		Activity home = UiShellStartTest.home();
		Activity sub = settings(home);
		long before = ObvizoPreferences.getInstance(sub).getSyncPreference().getSpeakint();
		tap(sub, 3);
		// Item 3 is an interval over one minute; without the full version it leads to billing.
		choose(3);
		assertEquals(PlayerBilling.class.getName(), Host.next().getComponent().getClassName());
		assertEquals(before, ObvizoPreferences.getInstance(sub).getSyncPreference().getSpeakint());
		// The settings page stays open, and the stored interval is still the old value.
		assertFalse(sub.isFinishing());

		String dir = radioFolder(sub).getDirectory();
		tap(sub, 2);
		Intent pick = Host.next();
		Activity picker = StartApp.start(pick);
		tap(picker, 0);
		// Close cancels the picker, so the folder's directory is left as it was.
		Host.click(picker, R.id.button_close);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		shadowOf(sub).receiveResult(pick, Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
		assertEquals(dir, radioFolder(sub).getDirectory());
	}

	/** An installed sister app is launched directly and its use counted, instead of its info page. */
	@Test
	public void installedSisterAppIsLaunchedAndCounted() throws Exception {
		Activity home = UiShellStartTest.home();
		PackageInfo carfinder = new PackageInfo();
		carfinder.packageName = "com.carfinder";
		carfinder.applicationInfo = new ApplicationInfo();
		carfinder.applicationInfo.packageName = "com.carfinder";
		// Robolectric's package manager now reports the app as installed, so row 7 launches it
		// instead of its info page.
		shadowOf(home.getPackageManager()).installPackage(carfinder);
		tap(overview(home), 7);
		assertEquals(new ComponentName("com.carfinder", "com.carfinder.light.main"), Host.next().getComponent());
		int finder = SimpleTrackerStatistik.FINDER.getPosition();
		// One launch adds one to the counter at FINDER's position in the stored statistics list.
		assertEquals(1, (int) ObvizoPreferences.getInstance(home).getSyncPreference().getStatList().get(finder));
	}
}
