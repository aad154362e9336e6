/*
 * Plays one catalogue station from the test server by calling InternetRadioService's private steps
 * through reflection. getRawUrl turns the station's playlist into a stream URL. An HTTP client
 * built on IcyClientConnManager then downloads the first audio bytes from that URL. Finally
 * setStreamTitle reads the ICY title, which the service's binder reports. The service comes from
 * Robolectric, and its private cacheDir is set to a fresh cache subdirectory before any step runs.
 */
package com.dorlenex.tracker.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.helper.IcyClientConnManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A station of the stub server's catalogue played from its stream by InternetRadioService's own steps. */
@RunWith(RobolectricTestRunner.class)
public class ServerStreamTest {

	@Test
	public void stationPlayedFromItsStream() throws Exception {
		String base = Host.server().getBaseUrl();
		InternetRadioService service = Robolectric.buildService(InternetRadioService.class).create().get();
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "radio");
		cache.mkdirs();
		// cacheDir holds a path string, not a File, so the absolute path of the directory made
		// just above is stored.
		Field cacheDir = InternetRadioService.class.getDeclaredField("cacheDir");
		cacheDir.setAccessible(true);
		cacheDir.set(service, cache.getAbsolutePath());

		// station 2 "Bravo Rock USA": a .pls naming two streams, the fastest one taken
		Method getRawUrl = InternetRadioService.class.getDeclaredMethod("getRawUrl", String.class);
		getRawUrl.setAccessible(true);
		// Method.invoke returns Object, hence the cast; either listed stream may come back,
		// because which one is fastest depends on timing.
		String stream = (String) getRawUrl.invoke(service, base + "radio/s002.pls");
		assertTrue(stream, Arrays.asList(base + "radio/s002", base + "radio/s002b").contains(stream));

		// the audio as the service downloads it (IcyClientConnManager): MP3 frames
		SchemeRegistry sr = new SchemeRegistry();
		// Only http is registered, so the stream URL must be plain http; port 80 is just the
		// default for URLs without an explicit port.
		sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		BasicHttpParams params = new BasicHttpParams();
		DefaultHttpClient client = new DefaultHttpClient(new IcyClientConnManager(params, sr), params);
		HttpResponse response = client.execute(new HttpGet(stream));
		assertEquals("audio/mpeg", response.getFirstHeader("Content-Type").getValue());
		byte[] audio = new byte[4096];
		try (InputStream in = response.getEntity().getContent()) {
			// readNBytes keeps reading until the buffer is full or the stream ends, so a count
			// below 4096 means the stream ended early.
			assertEquals(audio.length, in.readNBytes(audio, 0, audio.length));
		} finally {
			// Shutting down in finally frees the connection even when the read or its assertion
			// fails.
			client.getConnectionManager().shutdown();
		}
		// An MP3 frame header starts with eleven set sync bits: the first byte is 0xff and the top
		// three bits of the second byte are set.
		assertEquals(0xff, audio[0] & 0xff);
		assertEquals(0xe0, audio[1] & 0xe0);

		// the ICY StreamTitle as the service reads it, handed out by its binder
		Method setStreamTitle = InternetRadioService.class.getDeclaredMethod("setStreamTitle", String.class);
		setStreamTitle.setAccessible(true);
		// The argument is the stream URL, not a title; the service reads the title from that
		// stream and keeps it for its binder.
		setStreamTitle.invoke(service, stream);
		IInternetRadioService binder = IInternetRadioService.Stub.asInterface(service.onBind(new Intent()));
		// The binder's title is the station name, then " - ", then whatever title the stream
		// currently sends, so only the prefix is fixed.
		assertTrue(binder.getTitle(), binder.getTitle().startsWith("Bravo Rock USA - "));
	}
}
