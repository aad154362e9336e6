package com.dorlenex.tracker.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.StartApp;
import com.dorlenex.tracker.amazon.AmazonObserver;
import com.dorlenex.tracker.entities.Banner;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.ui.CutMp3;
import com.dorlenex.tracker.ui.HomeActivity;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J34 upgrade, J35 banner, J36 trial gate, J37 usage statistics; the Amazon store's record. */
@RunWith(RobolectricTestRunner.class)
public class SyncPurchaseJobsTest {

	private static final long DAY = 86400000L;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Time passes on the device: the install and the banner's first showing lie days back. */
	static void daysPass(int days) throws Exception {
		Host.quiet();
		ObvizoPreferences pref = ObvizoPreferences.getInstance(app());
		SyncPreference sp = pref.getSyncPreference();
		sp.setFirstInstall(new Date(sp.getFirstInstall().getTime() - days * DAY));
		pref.setSyncPreference(sp);
		Banner banner = pref.getBanner();
		banner.setInitialStart(banner.getInitialStart() - days * DAY);
		pref.setBanner(banner);
	}

	static void market(SyncPreference.Market market) throws Exception {
		Host.quiet();
		ObvizoPreferences pref = ObvizoPreferences.getInstance(app());
		SyncPreference sp = pref.getSyncPreference();
		sp.setMarket(market);
		pref.setSyncPreference(sp);
	}

	/** After the first days the start nags with BannerBilling; its Cancel leads home, with the banner. */
	static Activity homeWithBanner() throws Exception {
		Host.toHome();
		daysPass(4);
		StartApp.launch();
		Activity nag = StartApp.start(Host.next());
		assertEquals(BannerBilling.class, nag.getClass());
		Host.click(nag, R.id.button2);
		Activity home = StartApp.start(Host.next());
		Host.settle();
		return home;
	}

	static void tap(Activity a, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	/** The server's records of an action once more than `before` are there (the server serves the whole run). */
	static List<JsonObject> records(int action, int before) throws Exception {
		List<JsonObject> r = Host.server().getRecords(action);
		for (int i = 0; i < 100 && r.size() <= before; i++) {
			Thread.sleep(50);
			r = Host.server().getRecords(action);
		}
		return r;
	}

	/** The user presses Cut in CutMp3 (started as the media list's action menu asks). */
	static Intent cut() throws Exception {
		Activity cut = StartApp.start(new Intent(app(), CutMp3.class));
		Host.click(cut, R.id.buttonCut);
		return StartApp.nextStarted(300);
	}

	@Test
	public void J34_upgradeEndsUnpaid() throws Exception {
		Activity home = Host.toHome();
		Host.click(home, R.id.buttonSettings);
		Activity overview = StartApp.start(Host.next());
		((ListView) overview.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
		Activity billing = StartApp.start(Host.next());
		assertEquals(PlayerBilling.class, billing.getClass());
		Host.settle();
		Host.click(billing, R.id.button1);
		assertTrue(billing.isFinishing());
		assertEquals(HomeActivity.class.getName(), Host.next().getComponent().getClassName());
		assertFalse(ObvizoPreferences.getInstance(app()).getSyncPreference().isFv());
		assertFalse(Helper.isFullVersion(app()));
	}

	@Test
	public void J35_bannerClickCredited() throws Exception {
		Activity home = homeWithBanner();
		// a while later (the start's delayed public-run sync has run) the user taps the banner twice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View banner = home.findViewById(R.id.layout_banner);
		int before = Host.server().getRecords(144).size();
		tap(home, banner);
		tap(home, banner);
		assertEquals("4 Clicks left - only 1 click per hour counts ...",
				((TextView) home.findViewById(R.id.textBanner)).getText().toString());
		assertEquals(1, ObvizoPreferences.getInstance(app()).getBanner().getBannerCounter());
		assertEquals(before + 1, records(144, before).size());
	}

	@Test
	public void J36_trialGate() throws Exception {
		Host.toHome();
		assertEquals(null, cut());
		assertEquals("Error: cut-end before cut-start",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		daysPass(5);
		assertEquals(PlayerBilling.class.getName(), cut().getComponent().getClassName());
	}

	@Test
	public void J37_statisticsSentWithRequests() throws Exception {
		Activity home = homeWithBanner();
		cut();
		int before = Host.server().getRecords(144).size();
		tap(home, home.findViewById(R.id.layout_banner));
		List<JsonObject> sent = records(144, before);
		assertEquals("[0,0,1,0,0,0,0,0]", sent.get(before).get("statList").toString());
	}

	/** The Amazon market: the store stand-in leaves the user unpaid; a paid answer is kept for later checks. */
	@Test
	public void amazonStoreAnswerKeptForLaterChecks() throws Exception {
		Host.toHome();
		market(SyncPreference.Market.AMAZON);
		daysPass(5);
		StartApp.launch();
		Activity nag = StartApp.start(Host.next());
		Host.click(nag, R.id.button1);
		Activity billing = StartApp.start(Host.next());
		assertEquals(PlayerBillingAmazon.class, billing.getClass());
		Host.settle();
		Host.click(billing, R.id.button1);
		assertTrue(billing.isFinishing());
		// RunService asks with the application context
		assertFalse(Helper.isFullVersion(app()));
		assertEquals(PlayerBillingAmazon.class.getName(), cut().getComponent().getClassName());

		// the store (played by this test) reports the purchase: a later check passes the gate
		new AmazonObserver(app()).onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("1", "u",
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				Collections.singleton(new Receipt("full_run_001")), Collections.<String> emptySet()));
		assertTrue(Helper.isFullVersion(app()));
		assertEquals(null, cut());
		// and a revoked purchase closes it again
		new AmazonObserver(app()).onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("2", "u",
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				Collections.<Receipt> emptySet(), Collections.singleton("full_run_001")));
		assertFalse(Helper.isFullVersion(app()));
	}
}
