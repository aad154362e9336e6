package com.dorlenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's start (README: mvn -B test -Dtest=StartApp). Robolectric is the host: it creates
 * SimpleRadioApplication and the launcher activity named in AndroidManifest.xml, and starts each
 * activity that the app asks for. The host's part is only that, plus a device with free space.
 * It prints the texts of the first screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	/** The device: an SD card with 1 GB free. */
	public static void device() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
	}

	/** Creates the launcher activity from the manifest's MAIN/LAUNCHER entry. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher in the manifest", launch);
		return start(launch);
	}

	/** The host starts the activity an intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Waits (main looper and background tasks) until the app asks the host for an activity. */
	public static Intent nextStarted(int timeoutMs) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null) {
				return i;
			}
			Thread.sleep(20);
		}
		return null;
	}

	public static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	public static void png(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Fresh install: the launcher sets up the station table, then hands over to the language choice. */
	@Test
	public void startShowsTheFirstScreen() throws Exception {
		device();
		Activity home = launch();
		Activity first = home;
		Intent next = nextStarted(10000);
		if (next != null) {
			first = start(next);
		}
		List<String> texts = texts(first.getWindow().getDecorView(), new ArrayList<String>());
		System.out.println("First screen: " + first.getClass().getName());
		for (String t : texts) {
			System.out.println("  " + t);
		}
		png(first, new File("target/start.png"));
		System.out.println("Picture: target/start.png");
		assertEquals("com.dorlenex.tracker.preferences.Language", first.getClass().getName());
	}
}
