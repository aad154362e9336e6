/*
 * Lets the user browse directories one level at a time and return the chosen path. onCreate reads
 * the start directory and the header and footer texts from the extras, then fillWithRoot lists the
 * start directory. fill rebuilds item with the up entry at index 0 and full paths after it.
 * onListItemClick and fillWithAncestor move through ancestorFile, which always names the directory
 * on screen. OK returns currentDirname as "pickeddir" with RESULT_OK, and Cancel returns
 * RESULT_CANCELED.
 */
package com.dorlenex.tracker.preferences;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlenex.tracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryPicker extends ListActivity {

	/**
	 * Paths shown in the list, indexed by list position, so a tapped position reads its path
	 * straight from here.
	 */
	private List<String> item = null;

	private String currentDirname;
	private File ancestorFile;
	
	private TextView textFooter;

	private String headerText;

	private String footerText;
	
	private static final int START_ACTIVITY = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.directory_list);
		Bundle extras = getIntent().getExtras();
		
		String startDir = extras.getString("startdir");
		headerText = extras.getString("headertext");
		footerText = extras.getString("footertext");
		pref.getTexte();

		ImageButton buttonOK = (ImageButton) findViewById(R.id.button_ok);
		ImageButton buttonCancel = (ImageButton) findViewById(R.id.button_close);
		buttonOK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("pickeddir", currentDirname);
				setResult(RESULT_OK, i);
				finish();
				
			}
			
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
				
			}
			
		});
		textFooter = (TextView) findViewById(R.id.text_footer);
		TextView textHeadline = (TextView) findViewById(R.id.text_headline);
		textHeadline.setText(headerText);
		fillWithRoot(startDir);
		
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the up entry. Any other tap selects that path, and if it is a directory it
		// is listed too, so tapping "/sdcard/music" in the "/sdcard" listing shows its
		// subdirectories.
		if (position == 0) {
			fillWithAncestor();
		} else {
			File file = new File(item.get(position));
			currentDirname = file.getPath();
			textFooter.setText(footerText + file.getPath());
			if (file.isDirectory()) {
				ancestorFile = file;
				fill(file);
			}
		}
	}

	private void fillWithRoot(String filename) {
		File file;
		// Null, empty or "/" all start at the root. currentDirname keeps the argument as given, so
		// with a null start directory OK returns null until an entry is tapped.
		if (filename == null || filename.equals("") || filename.equals("/")) {
			file = new File("/");
			ancestorFile = new File("/");
		} else {
			file = new File(filename);
			// As after a tap, the ancestor is the listed directory itself, so "up" shows its
			// parent: "/sdcard/music" goes up to "/sdcard".
			try {
				ancestorFile = file;
			} catch (Exception e) {
				ancestorFile = new File("/");
			}
		}
		currentDirname = filename;
		textFooter.setText(footerText + filename);
		fill(file);
	}
	
	
	private void fillWithAncestor() {
		// At the root getParent() is null, so up lists "/" again. Going up changes only the
		// listing, never currentDirname or the footer.
		if (ancestorFile.getParent() != null) {
			ancestorFile = new File(ancestorFile.getParent());
		} 
		fill(ancestorFile);
	}


	private void fill(File inFile) {
		// listFiles returns null for a path that is unreadable or not a directory, which leaves
		// only the up entry. Plain files are skipped, and directories stay in listFiles order,
		// unsorted.
		File[] files = inFile.listFiles();
		item = new ArrayList<String>();
		item.add(".. up ...");

		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					item.add(file.getPath());
				}
			}

			// Size 1 means no subdirectory was found, so the listed directory itself is offered as
			// the pick; tapping it lists the same directory again.
			if (item.size() == 1) {
				// add this file's path
				item.add(inFile.getPath());
			}
		}
		String[] listArray = item.toArray(new String[item.size()]);
		ArrayAdapter<String> fileList = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, listArray);
		setListAdapter(fileList);
	}
	
	private ObvizoPreferences pref;



}
