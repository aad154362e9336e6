// Stand-in for the Videokit library's uk.co.halfninja.videokit.Videokit (an ffmpeg build behind JNI; not served here).
// It hands the command line on to the system's ffmpeg (/usr/bin/ffmpeg) and waits until it ends.
package uk.co.halfninja.videokit;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Videokit {

	private static final String FFMPEG = "/usr/bin/ffmpeg";

	/**
	 * args is an ffmpeg command line whose first element is the program name, as in main's argv.
	 */
	public void run(String[] args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(FFMPEG);
		command.addAll(Arrays.asList(args).subList(1, args.length));
		ProcessBuilder pb = new ProcessBuilder(command);
		// ffmpeg talks on stderr and reads keys from stdin; neither is anyone's here.
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.redirectInput(new File("/dev/null"));
		int exit = pb.start().waitFor();
		if (exit != 0) {
			Log.w("Videokit", "ffmpeg ended with " + exit + ": " + command);
		}
	}
}
