/*
 * Binds FFMpegService through its AIDL interface and has it convert an MP3 from the stub server's
 * music folder into dl1.mp3 in the app cache. The test then checks the timestamp record the
 * service keeps and the file it wrote. start returns before the file is complete, so the test
 * polls the file's size before reading its header.
 */
package com.dorlenex.tracker.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Timestamp;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FFMpegService turns a stream into dl<N>.mp3 through Videokit (the system's ffmpeg here). */
@RunWith(RobolectricTestRunner.class)
public class StandInFFMpegServiceTest {

	@Test
	public void ffmpegWritesTheMp3() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.dorlenex.tracker.media.IFFMpegService").setPackage(app.getPackageName());
		FFMpegService service = Robolectric.buildService(FFMpegService.class, intent).create().get();
		IFFMpegService ffmpeg = IFFMpegService.Stub.asInterface(service.onBind(intent));

		String source = new File("stubs/stubserver/music/mp3/Sine/a440.mp3").getAbsolutePath();
		File out = new File(app.getCacheDir(), "dl1.mp3");
		// The returned interface is the local binder, so this call reaches the service in the same
		// process.
		ffmpeg.start(source, out.getAbsolutePath());

		// Right after start, the timestamp record already marks ffmpeg as running, with the source
		// path as its URL.
		Timestamp ts = TimestampDbAdapter.getInstance(app).getTimestamp();
		assertTrue(ts.isFfmpegRunning());
		assertEquals(source, ts.getFfmpegUrl());
		// Waits at most 200 × 50 ms = 10 s for the file to pass 1000 bytes; on timeout the loop
		// just ends and the size assertion below fails.
		for (int i = 0; i < 200 && out.length() < 1000; i++) {
			Thread.sleep(50);
		}
		byte[] head = new byte[3];
		try (FileInputStream in = new FileInputStream(out)) {
			// A file shorter than three bytes leaves the rest of head as zeros, and the ID3 check
			// fails.
			in.read(head);
		}
		// an MP3 as ffmpeg writes it: an ID3 tag, then the frames
		assertEquals("ID3", new String(head, "ISO-8859-1"));
		assertTrue(out.length() > 1000);
	}
}
