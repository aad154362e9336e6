package com.dorlenex.tracker.helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a directory tree.
 */
public class FileListing {

	/**
	 * Returns every file and directory below startDir, recursively, each directory's entries
	 * sorted and followed by their contents. Throws if startDir is missing, not a directory or
	 * unreadable; an unreadable sub-directory is listed without contents.
	 */
	public static List<File> getFileListing(File startDir) throws FileNotFoundException {
		if (!startDir.exists()) {
			throw new FileNotFoundException("Directory does not exist: " + startDir);
		}
		if (!startDir.isDirectory() || !startDir.canRead()) {
			throw new FileNotFoundException("Directory cannot be read: " + startDir);
		}
		List<File> result = new ArrayList<File>();
		addFiles(startDir, result);
		return result;
	}

	private static void addFiles(File dir, List<File> result) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			result.add(file);
			if (file.isDirectory()) {
				addFiles(file, result);
			}
		}
	}

}
