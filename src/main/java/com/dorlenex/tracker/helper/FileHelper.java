package com.dorlenex.tracker.helper;

import android.content.Context;
import android.util.Log;

import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Works on the cache files whose names start with "dl" (dl1.mp3, dl2.mp3, ...) and joins them into
 * one mp3.
 */
public class FileHelper {

	/**
	 * Orders the cache files by the number after "dl" (dl2 before dl10), other names after them.
	 */
	private static final Comparator<File> DOWNLOAD_ORDER = new Comparator<File>() {
		public int compare(File a, File b) {
			int c = Long.compare(downloadNumber(a), downloadNumber(b));
			return c != 0 ? c : a.getName().compareTo(b.getName());
		}
	};

	private static long downloadNumber(File file) {
		String name = file.getName();
		return name.matches("dl\\d{1,18}\\..*") ? Long.parseLong(name.substring(2, name.indexOf('.'))) : Long.MAX_VALUE;
	}
	
	/**
	 * The folder adapter is closed before the file copy begins.
	 */
	public void saveRadioFile(Context context, String filename) {
		FolderDbAdapter fdbAdapter = new FolderDbAdapter();
		fdbAdapter.open(context);			
		Folder radioFolder = fdbAdapter.getLocalFolder(fdbAdapter.getRadioFolderId(context));
		fdbAdapter.close();

		saveRadioFile(context, filename, radioFolder);
	}
	
	public void saveRadioFile(Context context, String filename, Folder folder) {
		try {
			// Applied after Helper.replaceFilename. '/' and '\\' become '_', so the name stays one
			// path component.
			char [] replaceArray = new char [] {'/', '\n', '\r', '\t', '\0', '\f', 
	                '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
			
			filename = Helper.replaceFilename(filename);
			
			for (int idx = 0; idx < replaceArray.length; idx++){
				filename = filename.replace(replaceArray[idx], '_');
			}
	        
			// Checked case-insensitively, and saveFile checks again, so ".MP3" is kept and the
			// extension is never doubled.
			if (!filename.toLowerCase().endsWith(".mp3")){
				filename += ".mp3";
			}

			ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
			
			saveFile(folder.getDirectory()+"/"+filename, pref.getCacheDir());
        
	    	MediaDbAdapter mdbAdapter = new MediaDbAdapter(); 
			mdbAdapter.open(context);
	
			// The media database update runs only after the file has been written.
			mdbAdapter.updateLocalMedia(folder, pref.getTexte());
	
			mdbAdapter.close();        
			
		} catch (Exception ex){
			Log.e("error", "Fehler", ex);
		}
	}
	
	/*
	 * Alle Dateien die mit "dl" bezeichnet sind,
	 * vom Cacheverzeichnis an den Dateiname anhängen
	 */
    private void saveFile(String fileName, String cacheDir) {
    	File downloadFile;
		try {
			if (!fileName.toLowerCase().endsWith(".mp3")){
				fileName += ".mp3";
			}
			
			downloadFile = new File(fileName);
			
			// An existing target is removed before the parts are copied into it.
			if (downloadFile.exists()){
				downloadFile.delete();
			}

			Helper.copyFileList(getDownloadFiles(cacheDir), downloadFile);

		}catch (Exception ex) {
			Log.e("error", "Fehler beim Abspeichern", ex);
			throw new RuntimeException(ex);
		}
    }
    
	/*
	 * Letzte Datei im Cache Verzeichnis, deren Name mit "dl" beginnt, zurückgeben;
	 * gibt es keine solche Datei, wird null zurückgegeben
	 */
	public File getCurrentDownload(String cacheDir){
		// Yields the "dl" file with the highest number. It is null when the directory is
		// missing, unreadable or has no such file.
		File tempFile = null;
		try {
			File dir = new File(cacheDir);					
			
			if (dir != null && dir.isDirectory()){
				File[] fileArray = dir.listFiles();
				
				if (fileArray != null){ //keine Liste übergeben oder Fehler
					Arrays.sort(fileArray, DOWNLOAD_ORDER);
					for (int count=0; count < fileArray.length; count++){
						if (fileArray[count].getName().startsWith("dl")){
							tempFile = fileArray[count];
						}
					}
				}
			}
		} catch (Exception ex){
			tempFile = null;
			Log.e("error", "Fehler", ex);	
		}
		
		return tempFile;
	}

	/*
	 * Nächste Datei im Cache Verzeichnis holen
	 */
	public File getNextDownload(String cacheDir){
		File tempFile = null;
		File currentFile = getCurrentDownload(cacheDir);
		
		try {
			// With no "dl" file yet, numbering starts at dl1.mp3.
			int maxCount = 1;
			if (currentFile != null){
				// Takes the digits between "dl" and the first dot: "dl7.mp3" gives 7, so the next
				// file is dl8.mp3. A name without a dot or digits throws, and null is returned.
				String numbers = currentFile.getName().substring(2);
				maxCount = Integer.valueOf(numbers.substring(0, numbers.indexOf("."))).intValue();

				maxCount++;
			}
			
			tempFile = new File(cacheDir, "dl"+String.valueOf(maxCount)+".mp3");
			// Creates the file empty so later scans see it. The call does nothing if the file
			// already exists.
			tempFile.createNewFile();
			
		} catch (Exception ex){
			Log.e("error", "Fehler", ex);					
		}

		return tempFile;
	}
	
	/*
	 * Im Cache Verzeichnis alle Dateien die mit "dl" bezeichnet sind löschen
	 */
	public void deleteDownload(String cacheDir){
		// Removes every "dl" entry. The result of each delete() is ignored.
		try {
			File dir = new File(cacheDir);					
			if (dir != null && dir.isDirectory()){
				File[] fileArray = dir.listFiles();
				if (fileArray != null){ //keine Liste übergeben oder Fehler
					for (int count=0; count < fileArray.length; count++){
						if (fileArray[count].getName().startsWith("dl")){
							fileArray[count].delete();
						}
					}
				}
			}
		} catch (Exception ex){
			Log.e("error", "Fehler", ex);
		}
	}

	/*
	 * Liste von allen Dateien die mit "dl" bezeichnet sind
	 */
	private List<File> getDownloadFiles(String cacheDir){
		// Never returns null: a missing directory or an error gives an empty list.
		List<File> tempList = new ArrayList<File>(); 
		try {
			File dir = new File(cacheDir);					
			if (dir != null && dir.isDirectory()){
				File[] fileArray = dir.listFiles();
				if (fileArray != null){ //keine Liste übergeben oder Fehler
					Arrays.sort(fileArray, DOWNLOAD_ORDER);
					for (int count=0; count < fileArray.length; count++){
						if (fileArray[count].getName().startsWith("dl")){
							tempList.add(fileArray[count]);
						}
					}
				}
			}
		} catch (Exception ex){
			Log.e("error", "Fehler", ex);				
		}

		return tempList;
	}

}
