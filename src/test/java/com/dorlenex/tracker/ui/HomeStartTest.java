package com.dorlenex.tracker.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** J1: the first-run gates lead to the home screen with its fragments. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

	@Test
	public void firstRunLeadsToTheHomeScreen() throws Exception {
		Activity home = Host.toHome();
		HomeActivity h = (HomeActivity) home;
		assertNotNull("stations fragment; finishing=" + h.isFinishing() + " next=" + Shadows.shadowOf(h.getApplication()).peekNextStartedActivity(),
				h.getSupportFragmentManager().findFragmentById(R.id.layout_stations));
		assertNotNull(h.getSupportFragmentManager().findFragmentById(R.id.layout_settings));
		StartApp.png(home, new java.io.File("target/home.png"));
	}
}
