package com.dorlenex.tracker.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.TexteEN;
import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.StartApp;
import com.dorlenex.tracker.billing.PlayerBilling;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.helper.FileHelper;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.media.entities.RadioRecordingFolder;
import com.dorlenex.tracker.musik.Musik;
import com.dorlenex.tracker.musik.MusikDirList;
import com.dorlenex.tracker.musik.MusikFileList;
import com.dorlenex.tracker.musik.MusikPlayer;
import com.dorlenex.tracker.preferences.DirectoryPicker;
import com.dorlenex.tracker.preferences.LocalMediaEdit;
import com.dorlenex.tracker.preferences.LocalMediaOverview;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.server.InformMail;
import com.dorlenex.tracker.server.ServerIntro;
import com.dorlenex.tracker.timestamp.preference.TimestampPreferences;
import com.dorlenex.tracker.ui.CutMp3;
import com.dorlenex.tracker.ui.HomeActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Local media jobs J18-J27, each from the app's start on folders of MP3 files on the SD card. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

	private static final String RADIOFOLDER = RadioRecordingFolder.getNameInDb();

	/**
	 * J18: a folder is defined by name and directory (picked), saved and scanned, then deleted;
	 * LocalMediaOverview lists the folders and opens one for editing.
	 */
	@Test
	public void J18_mediaFolderDefinedScannedAndDeleted() throws Exception {
		File music = music();
		Host.toHome();
		Activity overview = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), MediaOverview.class));
		ListView list = ((ListActivity) overview).getListView();
		row(list, folderRow(list, Folder.Type.LOCALDIR_NEW)).performClick();

		Activity edit = next(LocalMediaEdit.class);
		((EditText) edit.findViewById(R.id.loc_title_edit)).setText("Music");
		Host.click(edit, R.id.button_folder_choose);
		Intent pick = Host.next();
		DirectoryPicker picker = (DirectoryPicker) StartApp.start(pick);
		ListView dirs = picker.getListView();
		itemClick(dirs, position(dirs, music.getPath()));
		Host.click(picker, R.id.button_ok);
		shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(music.getPath(), ((TextView) edit.findViewById(R.id.loc_dir_text)).getText().toString());
		Host.click(edit, R.id.button_save);

		overview = next(MediaOverview.class);
		Folder folder = folder("Music");
		assertEquals(music.getPath(), folder.getDirectory());
		assertEquals("[Sine/a440.mp3, Tones/e660.mp3]", names(folder).toString());

		list = ((ListActivity) overview).getListView();
		row(list, folderRow(list, "Music")).findViewById(R.id.text1).performLongClick();
		choose(1);
		ok();
		assertEquals(0, folder("Music").getId());
		assertEquals("[]", names(folder).toString());

		ListActivity local = (ListActivity) StartApp.start(new Intent(overview, LocalMediaOverview.class));
		assertEquals("[" + RADIOFOLDER + "]", items(local.getListView()).toString());
		itemClick(local.getListView(), 0);
		Intent editRadio = Host.next();
		assertEquals(LocalMediaEdit.class.getName(), editRadio.getComponent().getClassName());
		assertEquals(folder(RADIOFOLDER).getId(), editRadio.getIntExtra("_id", 0));
	}

	/**
	 * J19: the refresh row's Start scans the folders (the recordings folder flat), the first-run
	 * Start seeds the "Media" folder and opens main, and the refresh activity has the refresh
	 * service rescan; its Stop, or leaving it, ends the binding.
	 */
	@Test
	public void J19_scanFillsTheMediaTables() throws Exception {
		Host.toHome();
		File recordings = new File(folder(RADIOFOLDER).getDirectory());
		mp3(new File(recordings, "rec1.mp3"), "Sine/a440.mp3");
		mp3(new File(recordings, "old/rec0.mp3"), "Sine/a440.mp3");
		Activity overview = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), MediaOverview.class));
		ListView list = ((ListActivity) overview).getListView();
		row(list, folderRow(list, Folder.Type.LOCALDIR_REFRESH)).performClick();
		Activity update = next(UpdateLocalMedia.class);
		Host.click(update, R.id.button1);
		Host.waitFor("UpdateLocalMedia to finish", 5, update::isFinishing);
		assertEquals("[<Home>/rec1.mp3]", names(folder(RADIOFOLDER)).toString());

		music();
		Intent first = new Intent(RuntimeEnvironment.getApplication(), UpdateLocalMedia.class).putExtra("firstrun", true);
		update = StartApp.start(first);
		Host.click(update, R.id.button1);
		assertEquals("com.dorlenex.tracker.main", Host.next().getComponent().getClassName());
		assertTrue(names(folder("Media")).containsAll(
				Arrays.asList("Music/Sine/a440.mp3", "Music/Tones/e660.mp3", "radiorecordings/rec1.mp3")));

		mp3(new File(recordings, "rec2.mp3"), "Tones/e660.mp3");
		Intent si = new Intent(RuntimeEnvironment.getApplication(), LocalMediaRefreshService.class);
		LocalMediaRefreshService service = Robolectric.buildService(LocalMediaRefreshService.class, si).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LocalMediaRefreshService.class), service.onBind(si));
		Activity refresh = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), LocalMediaRefreshActivity.class));
		Host.waitFor("the refresh", 10, () -> names(folder(RADIOFOLDER)).size() == 2);
		assertEquals("[<Home>/rec1.mp3, <Home>/rec2.mp3]", names(folder(RADIOFOLDER)).toString());
		Host.click(refresh, R.id.button_stop);
		assertEquals(LocalMediaRefreshService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Stop, or leaving the screen, ends its binding, which would keep the service alive
		List<ServiceConnection> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
		assertTrue(unbound.contains(ReflectionHelpers.getField(refresh, "mConnection")));
		ActivityController<LocalMediaRefreshActivity> left = Robolectric.buildActivity(LocalMediaRefreshActivity.class).setup();
		left.pause().stop().destroy();
		assertTrue(unbound.contains(ReflectionHelpers.getField(left.get(), "mConnection")));
	}

	/**
	 * J20: a folder with sub-folders opens DirList, whose folder rows open NameList of that
	 * sub-folder alone (not of "Sine Waves" beside "Sine"); the folder's
	 * letter keys open DirList by first letter; a folder of files at its root opens NameList,
	 * whose file plays from there and whose "Edit all entries" row selects several files.
	 */
	@Test
	public void J20_foldersBrowsedAndSearched() throws Exception {
		File recordings = recordings("rec1.mp3", "rec2.mp3");
		Host.toHome();
		File music = music();
		mp3(new File(music, "Sine Waves/w880.mp3"), "Tones/e660.mp3");
		ListActivity overview = (ListActivity) addFolder("Music", music);
		ListView list = overview.getListView();
		Folder folder = folder("Music");
		row(list, folderRow(list, "Music")).findViewById(R.id.text1).performClick();
		ListActivity dirs = next(DirList.class);
		assertEquals("[Sine, Sine Waves, Tones]", texts(dirs.getListView()).toString());
		row(dirs.getListView(), 0).performClick();
		Intent names = Host.next();
		assertEquals(NameList.class.getName(), names.getComponent().getClassName());
		assertEquals(folder.getId(), names.getIntExtra("folderid", 0));
		assertEquals("[Edit all entries, a440.mp3]", texts(((ListActivity) StartApp.start(names)).getListView()).toString());

		row(list, folderRow(list, "Music")).findViewById(R.id.buttonSearch).performClick();
		Activity search = next(Search.class);
		assertFalse(search.findViewById(R.id.buttona).hasOnClickListeners());
		Host.click(search, R.id.buttont);
		dirs = next(DirList.class);
		assertEquals("[Tones]", texts(dirs.getListView()).toString());

		row(list, folderRow(list, RADIOFOLDER)).findViewById(R.id.text1).performClick();
		ListActivity nameList = next(NameList.class);
		assertEquals("[Edit all entries, rec1.mp3, rec2.mp3]", texts(nameList.getListView()).toString());
		itemClick(nameList.getListView(), 2);
		Intent player = Host.next();
		assertEquals(ObvizoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(new File(recordings, "rec2.mp3").getPath(), currentUrl());

		itemClick(nameList.getListView(), 0);
		ListActivity select = next(NameSelectList.class);
		itemClick(select.getListView(), 0);
		itemClick(select.getListView(), 1);
		Host.click(select, R.id.button_play);
		assertEquals(ObvizoPlayer.class.getName(), Host.next().getComponent().getClassName());
		assertEquals(2, PlaylistDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getCurrentMediaList().size());

		// The overview's search box lists the matches; a tapped file plays.
		((TextView) overview.findViewById(R.id.searchtext)).setText("rec");
		Host.click(overview, R.id.buttonSearch);
		assertTrue(texts(overview.getListView()).containsAll(Arrays.asList("rec1.mp3", "rec2.mp3")));
		((TextView) overview.findViewById(R.id.searchtext)).setText("rec2");
		Host.click(overview, R.id.buttonSearch);
		List<String> found = texts(overview.getListView());
		assertTrue(found.toString(), found.contains("rec2.mp3"));
		row(overview.getListView(), found.indexOf("rec2.mp3")).performClick();
		assertEquals(ObvizoPlayer.class.getName(), Host.next().getComponent().getClassName());
		assertEquals(new File(recordings, "rec2.mp3").getPath(), currentUrl());
	}

	/**
	 * J21: a recording tapped in the home screen's media list plays through PlayerService in
	 * MediaPlayerFragment (pause and play, next, seek, stop) and is kept in the play history; a
	 * file tapped in NameList plays in ObvizoPlayer, whose sleep timer is set.
	 */
	@Test
	public void J21_localAudioPlayed() throws Exception {
		File recordings = recordings("rec1.mp3", "rec2.mp3");
		HomeActivity home = (HomeActivity) Host.toHome();
		IPlayerService player = playerService();
		home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(2)));
		Host.settle();
		ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.layout_head)).getListView();
		row(list, 0).performClick();
		Host.settle();
		assertTrue(player.isPlaying());
		assertEquals(new File(recordings, "rec1.mp3").getPath(), player.getCurrentUrl());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("rec1.mp3", ((TextView) home.findViewById(R.id.text_title)).getText().toString());

		Host.click(home, R.id.buttonPlay);
		assertFalse(player.isPlaying());
		Host.click(home, R.id.buttonPlay);
		assertTrue(player.isPlaying());
		Host.click(home, R.id.buttonNext);
		assertEquals(new File(recordings, "rec2.mp3").getPath(), player.getCurrentUrl());
		SeekBar seek = (SeekBar) home.findViewById(R.id.progress_bar);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
		Host.idle();
		assertEquals(2000, player.getCurrentPosition());
		Host.click(home, R.id.buttonStop);
		assertFalse(player.isPlaying());
		List<String> history = new ArrayList<String>();
		for (Media m : PlaylistDbAdapter.getInstance(home).getLastPlayed()) {
			history.add(m.getName());
		}
		assertTrue(history.toString(), history.containsAll(Arrays.asList("rec1.mp3", "rec2.mp3")));

		Activity overview = StartApp.start(new Intent(home, MediaOverview.class));
		list = ((ListActivity) overview).getListView();
		row(list, folderRow(list, RADIOFOLDER)).findViewById(R.id.text1).performClick();
		ListActivity nameList = next(NameList.class);
		player = playerService();
		itemClick(nameList.getListView(), 2);
		Activity obvizo = next(ObvizoPlayer.class);
		Host.settle();
		assertTrue(player.isPlaying());
		assertEquals(new File(recordings, "rec2.mp3").getPath(), player.getCurrentUrl());
		Host.click(obvizo, R.id.button_timer);
		choose(1);
		long minutes = (TimestampPreferences.getInstance(home).getSleepTime() - System.currentTimeMillis()) / 60000;
		assertTrue("sleep in " + minutes, minutes >= 14 && minutes <= 15);
	}

	/**
	 * J22: a playlist made in PlaylistOverview gets a file from NameList and the quicklist another;
	 * the playlist's entry plays, its edit list deletes the checked entry, and the quicklist is
	 * played and cleared from the menu.
	 */
	@Test
	public void J22_playlistsAndQuicklistKept() throws Exception {
		File recordings = recordings("rec1.mp3", "rec2.mp3");
		Host.toHome();
		ListActivity playlists = (ListActivity) StartApp.start(new Intent(RuntimeEnvironment.getApplication(), PlaylistOverview.class));
		itemClick(playlists.getListView(), playlists.getListAdapter().getCount() - 2);
		Intent edit = Host.next();
		Activity playlistEdit = StartApp.start(edit);
		((EditText) playlistEdit.findViewById(R.id.playl_title_edit)).setText("Mix");
		Host.click(playlistEdit, R.id.button_save);
		shadowOf(playlists).receiveResult(edit, Activity.RESULT_OK, null);

		Activity overview = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), MediaOverview.class));
		ListView list = ((ListActivity) overview).getListView();
		row(list, folderRow(list, RADIOFOLDER)).findViewById(R.id.text1).performClick();
		ListView names = ((ListActivity) next(NameList.class)).getListView();
		itemLongClick(names, 1);
		choose(3);
		choose(0);
		itemLongClick(names, 2);
		choose(2);

		int mix = texts(playlists.getListView()).indexOf("Mix");
		itemClick(playlists.getListView(), mix);
		ListActivity entries = next(PlaylistEntryList.class);
		assertEquals("[Edit all entries, rec1.mp3]", texts(entries.getListView()).toString());
		itemClick(entries.getListView(), 1);
		assertEquals(ObvizoPlayer.class.getName(), Host.next().getComponent().getClassName());
		assertEquals(new File(recordings, "rec1.mp3").getPath(), currentUrl());
		itemClick(entries.getListView(), 0);
		ListActivity editList = next(PlaylistEntryEditList.class);
		itemClick(editList.getListView(), 0);
		assertEquals(ObvizoPlayer.class.getName(), Host.next().getComponent().getClassName());
		Host.click(editList, R.id.button_delete);
		ok();
		assertEquals(0, editList.getListAdapter().getCount());

		playlists.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		assertEquals(ObvizoPlayer.class.getName(), Host.next().getComponent().getClassName());
		assertEquals(new File(recordings, "rec2.mp3").getPath(), currentUrl());
		playlists.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		PlaylistDbAdapter db = PlaylistDbAdapter.getInstance(playlists);
		assertEquals(0, db.getPlaylistEntries(db.getPlaylistIdByType(Playlist.Type.C_QUICKLIST)).size());
	}

	/**
	 * J23: a file renamed in NameList (file and tables follow), a file deleted from the home
	 * screen's media list, and the playing file renamed, then deleted, from MediaPlayerFragment's
	 * edit menu.
	 */
	@Test
	public void J23_mediaFileRenamedAndDeleted() throws Exception {
		File recordings = recordings("rec1.mp3", "rec2.mp3", "rec3.mp3");
		HomeActivity home = (HomeActivity) Host.toHome();
		Activity overview = StartApp.start(new Intent(home, MediaOverview.class));
		ListView list = ((ListActivity) overview).getListView();
		row(list, folderRow(list, RADIOFOLDER)).findViewById(R.id.text1).performClick();
		ListActivity nameList = next(NameList.class);
		itemLongClick(nameList.getListView(), 1);
		choose(1);
		((EditText) dialog().findViewById(R.id.fm_new_folder_edit)).setText("song");
		ok();
		assertFalse(new File(recordings, "rec1.mp3").exists());
		assertTrue(new File(recordings, "song.mp3").exists());
		assertEquals("[Edit all entries, rec2.mp3, rec3.mp3, song.mp3]", texts(nameList.getListView()).toString());

		home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(2)));
		Host.settle();
		list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.layout_head)).getListView();
		row(list, 0).findViewById(R.id.imageRight).performClick();
		choose(1);
		ok();
		Host.settle();
		assertFalse(new File(recordings, "rec2.mp3").exists());
		list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.layout_head)).getListView();
		assertEquals("[rec3.mp3, song.mp3]", texts(list).toString());

		IPlayerService player = playerService();
		row(list, 0).performClick();
		Host.settle();
		Host.click(home, R.id.buttonEdit);
		choose(3);
		((EditText) dialog().findViewById(R.id.fm_new_folder_edit)).setText("tune");
		ok();
		assertTrue(new File(recordings, "tune.mp3").exists());
		assertEquals("tune.mp3", ((TextView) home.findViewById(R.id.text_title)).getText().toString());
		assertEquals(new File(recordings, "tune.mp3").getPath(), currentUrl());
		assertEquals("[<Home>/song.mp3, <Home>/tune.mp3]", names(folder(RADIOFOLDER)).toString());
		Host.click(home, R.id.buttonEdit);
		choose(2);
		ok();
		assertFalse(new File(recordings, "tune.mp3").exists());
		assertEquals("[<Home>/song.mp3]", names(folder(RADIOFOLDER)).toString());
	}

	/**
	 * J24: the cut menu of a recording (named in upper case) opens CutMp3, which plays it; Start at
	 * 1 s, End at 3 s and Cut (within the trial) keep the original as _old and write the 2 s
	 * between the marks. End before the player connects, and a cut that finds no frames, lose
	 * neither the screen nor the file.
	 */
	@Test
	public void J24_mp3CutToItsMarks() throws Exception {
		File rec = new File(recordings("REC1.MP3"), "REC1.MP3");
		long size = rec.length();
		chooseCut();
		Intent cutting = Host.next();
		assertEquals(CutMp3.class.getName(), cutting.getComponent().getClassName());
		// End pressed before the player service has connected keeps the screen
		Activity early = StartApp.start(cutting);
		Host.click(early, R.id.buttonEnd);
		assertFalse(early.isFinishing());
		IPlayerService player = playerService();
		Activity cut = StartApp.start(cutting);
		Host.idle();
		assertTrue(player.isPlaying());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.click(cut, R.id.buttonStart);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Host.click(cut, R.id.buttonEnd);
		assertEquals("Start: 00:01", ((TextView) cut.findViewById(R.id.buttonStart)).getText().toString());
		assertEquals("End: 00:03", ((TextView) cut.findViewById(R.id.buttonEnd)).getText().toString());
		Host.click(cut, R.id.buttonCut);
		ok();
		assertEquals(HomeActivity.class.getName(), Host.next().getComponent().getClassName());
		assertEquals(size, new File(rec.getParentFile(), "REC1_old.MP3").length());
		byte[] part = Files.readAllBytes(rec.toPath());
		assertTrue("cut to " + part.length + " of " + size, Math.abs(part.length - size / 2) < 300);
		assertEquals(0xff, part[0] & 0xff);

		// a damaged recording (no frames) is not cut: it stays under its name and no success shows
		Files.write(rec.toPath(), new byte[part.length]);
		cut = StartApp.start(cutting);
		Host.idle();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.click(cut, R.id.buttonStart);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Host.click(cut, R.id.buttonEnd);
		Host.click(cut, R.id.buttonCut);
		ok();
		assertEquals(part.length, rec.length());
		assertNull(StartApp.nextStarted(1000));
	}

	/**
	 * J25: a video tapped in the media list is handed by PlayerService to VideoViewDemo; the
	 * device's player cannot play it, and CorruptVideo says so and leads to main.
	 */
	@Test
	public void J25_videoOpened() throws Exception {
		File clip = new File(recordings(), "clip.mp4");
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 0 });
		HomeActivity home = (HomeActivity) Host.toHome();
		IPlayerService player = playerService();
		home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(2)));
		Host.settle();
		ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.layout_head)).getListView();
		row(list, 0).performClick();
		Activity video = next(VideoViewDemo.class);
		assertTrue(player.isVideo());
		VideoView view = (VideoView) video.findViewById(R.id.surface_view);
		assertEquals(clip.getPath(), shadowOf(view).getVideoPath());
		shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Activity corrupt = next(CorruptVideo.class);
		Host.click(corrupt, R.id.button1);
		assertEquals("com.dorlenex.tracker.main", Host.next().getComponent().getClassName());
	}

	/**
	 * J26: the music server (reached through the JVM's proxy setting): Musik's "s" key lists its
	 * folders (action 53), a folder its files (52), a file plays its URL in MusikPlayer; the
	 * search button finds files by text; Server's keys do the same; Properties opens the picker.
	 */
	@Test
	public void J26_musicServerBrowsedAndPlayed() throws Exception {
		Host.toHome();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(Host.server().getPort()));
		// the threads that ask the music server
		List<Thread> asking = new CopyOnWriteArrayList<Thread>();
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if ("music.example".equals(uri.getHost())) {
					asking.add(Thread.currentThread());
				}
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		try {
			Activity musik = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), Musik.class));
			Host.click(musik, R.id.buttons);
			ListActivity dirs = next(MusikDirList.class);
			assertEquals("[Sine]", listed(dirs).toString());
			itemClick(dirs.getListView(), 0);
			ListActivity files = next(MusikFileList.class);
			assertEquals("[a440.mp3]", listed(files).toString());
			itemClick(files.getListView(), 0);
			Activity player = next(MusikPlayer.class);
			assertEquals("http://music.example/apps/resources/mp3/Sine/a440.mp3",
					shadowOf((VideoView) player.findViewById(R.id.surface_view)).getVideoPath());

			((EditText) musik.findViewById(R.id.searchtext)).setText("e660");
			Host.click(musik, R.id.buttonSearch);
			assertEquals("[e660.mp3]", listed(next(MusikFileList.class)).toString());
			musik.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
			DirectoryPicker picker = next(DirectoryPicker.class);
			assertTrue(picker.getListAdapter().getCount() > 1);

			Activity server = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), Server.class));
			Host.click(server, R.id.buttont);
			assertEquals("[Tones]", listed(next(MusikDirList.class)).toString());
			// the lists wait for the server off the main thread
			assertFalse(asking.contains(Looper.getMainLooper().getThread()));
		} finally {
			ProxySelector.setDefault(proxies);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** J27: the server intro's button opens InformMail, whose OK sends the e-mail to the server. */
	@Test
	public void J27_serverIntroSendsTheEmail() throws Exception {
		Host.toHome();
		int before = Host.server().getRecords(JSONAction.SERVER_EMAIL.getAction()).size();
		Activity intro = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), ServerIntro.class));
		Host.click(intro, R.id.button_inform);
		Activity mail = next(InformMail.class);
		((EditText) mail.findViewById(R.id.feedb_email_edit)).setText("runner@example.org");
		Host.click(mail, R.id.button_ok);
		List<JsonObject> sent = Host.server().getRecords(JSONAction.SERVER_EMAIL.getAction());
		assertEquals(before + 1, sent.size());
		assertEquals("runner@example.org", sent.get(before).get("email").getAsString());
		assertTrue(mail.isFinishing());
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	/**
	 * Folder rules: a folder without a name is not saved; the recordings folder offers no Delete
	 * and keeps its stored name (and id) when edited; a scan keeps media files of any case and
	 * skips other files.
	 */
	@Test
	public void folderRulesHold() throws Exception {
		File recordings = recordings("rec1.mp3");
		Host.toHome();
		int radioId = folder(RADIOFOLDER).getId();
		Activity overview = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), MediaOverview.class));
		ListView list = ((ListActivity) overview).getListView();
		row(list, folderRow(list, Folder.Type.LOCALDIR_NEW)).performClick();
		Activity edit = next(LocalMediaEdit.class);
		Host.click(edit, R.id.button_save);
		assertTrue(dialog().isShowing());
		assertEquals(1, FolderDbAdapter.getInstance(edit).getLocalFolders(Folder.Type.LOCALDIR).size());

		row(list, folderRow(list, RADIOFOLDER)).findViewById(R.id.text1).performLongClick();
		assertEquals(1, dialog().getListView().getAdapter().getCount());
		choose(0);
		edit = next(LocalMediaEdit.class);
		assertFalse(edit.findViewById(R.id.loc_title_edit).isEnabled());
		mp3(new File(recordings, "LOUD.MP3"), "Tones/e660.mp3");
		Files.write(new File(recordings, "notes.txt").toPath(), new byte[] { 'x' });
		Host.click(edit, R.id.button_save);
		next(MediaOverview.class);
		assertEquals(radioId, folder(RADIOFOLDER).getId());
		assertEquals(radioId, FolderDbAdapter.getInstance(edit).getRadioFolderId(edit));
		assertEquals("[<Home>/LOUD.MP3, <Home>/rec1.mp3]", names(folder(RADIOFOLDER)).toString());
	}

	/**
	 * The cut keeps to its marks and to the trial: marks in the wrong order are refused, and once
	 * the 4 trial days have passed Cut leads to the upgrade screen; the file stays as it was.
	 */
	@Test
	public void cutRefusedForReversedMarksAndAfterTheTrial() throws Exception {
		File rec = new File(recordings("rec1.mp3"), "rec1.mp3");
		long size = rec.length();
		chooseCut();
		playerService();
		Activity cut = next(CutMp3.class);
		Host.idle();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.click(cut, R.id.buttonEnd);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.click(cut, R.id.buttonStart);
		Host.click(cut, R.id.buttonCut);
		assertEquals(new TexteEN().get(T.MESSAGE_CUT_ERROR), shadowOf(dialog()).getMessage().toString());

		Host.quiet();
		ObvizoPreferences pref = ObvizoPreferences.getInstance(cut);
		SyncPreference sync = pref.getSyncPreference();
		sync.setFirstInstall(new Date(System.currentTimeMillis() - 5 * 86400000L));
		pref.setSyncPreference(sync);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.click(cut, R.id.buttonEnd);
		assertEquals("End: 00:03", ((TextView) cut.findViewById(R.id.buttonEnd)).getText().toString());
		Host.click(cut, R.id.buttonCut);
		assertEquals(PlayerBilling.class.getName(), Host.next().getComponent().getClassName());
		assertEquals(size, rec.length());
		assertFalse(new File(rec.getParentFile(), "rec1_old.mp3").exists());
	}

	/** The player goes on to the next entry when a track ends; Prev stays at the first entry. */
	@Test
	public void playerGoesOnAtTrackEndAndStaysFirstOnPrev() throws Exception {
		File recordings = recordings("rec1.mp3", "rec2.mp3");
		HomeActivity home = (HomeActivity) Host.toHome();
		IPlayerService player = playerService();
		home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(2)));
		Host.settle();
		ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.layout_head)).getListView();
		row(list, 0).performClick();
		Host.settle();
		ShadowLooper.idleMainLooper(4100, TimeUnit.MILLISECONDS);
		assertEquals(new File(recordings, "rec2.mp3").getPath(), player.getCurrentUrl());
		assertTrue(player.isPlaying());
		Host.click(home, R.id.buttonPrev);
		Host.click(home, R.id.buttonPrev);
		assertEquals(new File(recordings, "rec1.mp3").getPath(), player.getCurrentUrl());
		assertTrue(player.isPlaying());
	}

	/**
	 * Recording chunks (cache files dl1.mp3, dl2.mp3, ...): the next chunk follows the highest
	 * number, also past dl9, and a saved recording joins them in number order.
	 */
	@Test
	public void recordingChunksJoinedInNumberOrder() throws Exception {
		Host.toHome();
		Application app = RuntimeEnvironment.getApplication();
		String cache = ObvizoPreferences.getInstance(app).getCacheDir();
		FileHelper helper = new FileHelper();
		byte[] expected = new byte[12];
		for (int i = 1; i <= 12; i++) {
			File chunk = helper.getNextDownload(cache);
			assertEquals("dl" + i + ".mp3", chunk.getName());
			Files.write(chunk.toPath(), new byte[] { (byte) i });
			expected[i - 1] = (byte) i;
		}
		helper.saveRadioFile(app, "show");
		File saved = new File(folder(RADIOFOLDER).getDirectory(), "show.mp3");
		assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
		assertEquals("[<Home>/show.mp3]", names(folder(RADIOFOLDER)).toString());
	}

	// ---------------------------------------------------------------- the device and the host

	/** From the start: the home screen's media list, the first recording's edit menu, Cut. */
	private static void chooseCut() throws Exception {
		HomeActivity home = (HomeActivity) Host.toHome();
		home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(2)));
		Host.settle();
		ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.layout_head)).getListView();
		row(list, 0).findViewById(R.id.imageRight).performClick();
		choose(0);
	}

	/** The user's music on the SD card: Music/Sine/a440.mp3 and Music/Tones/e660.mp3. */
	private static File music() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		mp3(new File(music, "Sine/a440.mp3"), "Sine/a440.mp3");
		mp3(new File(music, "Tones/e660.mp3"), "Tones/e660.mp3");
		return music;
	}

	/** MP3 files in the recordings folder of a fresh install (scanned when it is set up). */
	private static File recordings(String... names) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "radiorecordings");
		String[] tones = { "Sine/a440.mp3", "Tones/e660.mp3" };
		for (int i = 0; i < names.length; i++) {
			mp3(new File(dir, names[i]), tones[i % 2]);
		}
		return dir;
	}

	/**
	 * The user adds a folder in MediaOverview: the new row, a name, the directory as the picker
	 * returns it, Save. Returns the MediaOverview opened after the scan.
	 */
	private static Activity addFolder(String name, File dir) throws Exception {
		Activity overview = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), MediaOverview.class));
		ListView list = ((ListActivity) overview).getListView();
		row(list, folderRow(list, Folder.Type.LOCALDIR_NEW)).performClick();
		Activity edit = next(LocalMediaEdit.class);
		((EditText) edit.findViewById(R.id.loc_title_edit)).setText(name);
		Host.click(edit, R.id.button_folder_choose);
		shadowOf(edit).receiveResult(Host.next(), Activity.RESULT_OK, new Intent().putExtra("pickeddir", dir.getPath()));
		Host.click(edit, R.id.button_save);
		return next(MediaOverview.class);
	}

	/** The host builds the app's PlayerService for the app's next bind and hands over its binder. */
	private static IPlayerService playerService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent si = new Intent(app, PlayerService.class);
		IBinder binder = Robolectric.buildService(PlayerService.class, si).create().get().onBind(si);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
		return IPlayerService.Stub.asInterface(binder);
	}

	/** Copies a 4 s tone of the stub server's music and tells the device's player its length. */
	private static File mp3(File target, String tone) throws Exception {
		target.getParentFile().mkdirs();
		Files.copy(new File("stubs/stubserver/music/mp3/" + tone).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(target.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		return target;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Class<T> c) throws Exception {
		Intent i = Host.next();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return (T) StartApp.start(i);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** A tap on a list row: the row's own click listener takes it if it has one, else the list. */
	private static void itemClick(ListView list, int position) {
		View row = row(list, position);
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			list.performItemClick(row, position, list.getAdapter().getItemId(position));
		}
		Host.idle();
	}

	private static void itemLongClick(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getAdapter().getItemId(position));
		Host.idle();
	}

	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static int folderRow(ListView list, Object typeOrName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Folder f = (Folder) list.getAdapter().getItem(i);
			if (f.getType() == typeOrName || f.getName().equals(typeOrName)) {
				return i;
			}
		}
		throw new AssertionError("no folder row " + typeOrName);
	}

	private static AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		return d;
	}

	/** Picks an entry of the latest dialog's list. */
	private static void choose(int which) {
		shadowOf(dialog()).clickOnItem(which);
		Host.idle();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	// ---------------------------------------------------------------- reading the app's tables

	/** The list's rows once the server's reply has filled it. */
	private static List<String> listed(ListActivity a) throws Exception {
		Host.waitFor("the server's list", 10, () -> a.getListAdapter() != null);
		return items(a.getListView());
	}

	private static List<String> items(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return out;
	}

	private static List<String> texts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) row(list, i).findViewById(R.id.text1)).getText().toString());
		}
		return out;
	}

	/** The entry of the current media playlist that the player plays. */
	private static String currentUrl() {
		return PlaylistDbAdapter.getInstance(RuntimeEnvironment.getApplication())
				.getCurrentPlaylistUrl(PlaylistDbAdapter.CurrentPlaylistPosition.CURRENT);
	}

	private static Folder folder(String name) {
		FolderDbAdapter db = FolderDbAdapter.getInstance(RuntimeEnvironment.getApplication());
		for (Folder f : db.getLocalFolders(Folder.Type.LOCALDIR)) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return new Folder();
	}

	/** "path/name" of all the folder's scanned files (each search text holds a "/"). */
	private static List<String> names(Folder folder) {
		List<String> out = new ArrayList<String>();
		for (Media m : MediaDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getNameList(folder,
				MediaDbAdapter.SearchType.FULLTEXT, "/")) {
			out.add(m.getPath() + "/" + m.getName());
		}
		return out;
	}
}
