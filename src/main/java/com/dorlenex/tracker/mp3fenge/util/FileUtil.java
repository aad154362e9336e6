package com.dorlenex.tracker.mp3fenge.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Utility file for File IO
 */
public class FileUtil {

	/**
	 * Generates the given file using the supplied data.
	 * 
	 * @param f
	 *            File to be written.
	 * @param dataArray
	 *            List containing byte arrays that represent data used to
	 *            create the file itself.
	 * @return True if the file is sucessfully generated, false otherwise.
	 */
	public static boolean generateFile(File f, List<byte[]> dataArray) {
		BufferedOutputStream bos = null;

		try {
			// FileOutputStream truncates an existing file, so this replaces its contents. Use
			// appendData to extend a file instead.
			bos = new BufferedOutputStream(new FileOutputStream(f));
			for (byte[] data : dataArray) {
				bos.write(data);
			}
			bos.flush();
			return true;

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// Runs on both success and failure. bos is null only if opening the file threw.
			if (bos != null) {
				try {
					bos.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * Appends the supplied dataArray to the end of the given file.
	 * 
	 * @param f
	 *            File that data should be appeneded to.
	 * @param dataArray
	 *            Data that should be appended through the end of the file.
	 * @return True if the data was sucessfully placed at the end of the file,
	 *         false otherwise.
	 */
	public static boolean appendData(File f, byte[]... dataArray) {
		RandomAccessFile rfile = null;
		
		try {
			rfile = new RandomAccessFile(f, "rw");
			// Starts writing at the current end so the new bytes extend the file instead of
			// overwriting its start. A missing file is created with length 0.
			rfile.seek(f.length());

			for (byte[] data : dataArray) {
				rfile.write(data);
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (rfile != null) {
				try {
					rfile.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}
}
