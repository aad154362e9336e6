/*
 * Lets the user choose a file name, target folder and keywords for a recorded internet radio
 * stream, then saves the recording. onCreate binds and starts the internet radio service, proposes
 * a name from the "title" or "stationname" extras and shows the stored radio folder. A
 * DirectoryPicker round trip through onActivityResult can replace that folder. Save returns the
 * target path as the "internetradioFile" result. If the service is already connected, save also
 * runs UpdateTask, which stores the folder, writes the file through FileHelper, rescans the
 * folder's media and attaches keywords. mService holds the service between onServiceConnected and
 * onServiceDisconnected, and onDestroy releases the binding.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.SimpleRadioApplication;
import com.dorlenex.tracker.entities.SimpleTrackerStatistik;
import com.dorlenex.tracker.helper.FileHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.IInternetRadioService;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.InternetRadioDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.RadioRecordingFolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public class RadioFile extends Activity
{
	/**
	 * Request code that links the DirectoryPicker result to its case in onActivityResult.
	 */
	private static final int ACTIVITY_CHOOSE = 5;
	
	private TextView directory;
	private String internetradioFile;
	private IInternetRadioService mService;
	private EditText keywordsEdit;
	private EditText titleEdit;
	private ProgressDialog pd;
	private ObvizoPreferences pref;
	private int duration;
	private InternetRadioDbAdapter dbAdapter;
	private Folder folder;
	private Texte t;
	private boolean newStart = false;
	private SimpleRadioApplication app;
	
	/**
	 * mService stays null until the bind completes, so a save pressed before then skips
	 * UpdateTask.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	        mService = IInternetRadioService.Stub.asInterface(service);
	    }

	    public void onServiceDisconnected(ComponentName className)
	    {
	        mService = null;
	    }
	};
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.internetradio_file);
		
		// In portrait, this layout replaces the one set just above, so every findViewById below
		// resolves against whichever layout is active.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) // portrait
		{
			setContentView(R.layout.internetradio_file_portrait);
		}
		app = (SimpleRadioApplication)getApplication();
		
		t = pref.getTexte();
		ImageButton buttonSave = (ImageButton)findViewById(R.id.button_save);
		ImageButton buttonChoose = (ImageButton)findViewById(R.id.button_folder_choose);
		ImageButton buttonCancel = (ImageButton)findViewById(R.id.button_close);
		titleEdit = (EditText)findViewById(R.id.iradio_title_edit);
		keywordsEdit = (EditText)findViewById(R.id.iradio_keywords_edit);
		directory = (TextView)findViewById(R.id.iradio_dir_text);
		TextView textHelp = (TextView)findViewById(R.id.text_help);
		textHelp.setText(t.get(T.TEXT_CUT_MP3_EDIT));
		textHelp.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View view)
	    	{
	    		Intent intent = new Intent(RadioFile.this, Help.class);
	    		intent.putExtra("cutmp3", true);
	    		startActivity(intent);
	    	}
	    });
		
		FolderDbAdapter fdbAdapter = FolderDbAdapter.getInstance(this);
		// The folder shown at first is the one stored under the radio folder id. The picker also
		// starts from this stored folder, not from the text currently shown.
		Folder radioFolder = fdbAdapter.getLocalFolder(fdbAdapter.getRadioFolderId(this));
		directory.setText(radioFolder.getDirectory());

		Intent intent = new Intent();
		intent.setAction("com.dorlenex.tracker.media.INTERNET_RADIO_SERVICE");
		intent.setPackage(getPackageName());
		// Binding provides mService for the save check. Starting the service as well keeps it
		// running after this activity unbinds.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		
		// "hh_mm" gives a 12-hour hour plus minutes, so 3:07 in the afternoon becomes "03_07".
		SimpleDateFormat df = new SimpleDateFormat("hh_mm");
		String timestamp = df.format(Calendar.getInstance().getTime());
		
		Intent i = this.getIntent();
		String radioname = i.getStringExtra("stationname");
		String name = i.getStringExtra("title");
		
		Pattern pattern = Pattern.compile("[0-9a-zA-Z]+");
		
		// A non-empty title wins, and the station name then goes to keywords with spaces turned
		// into underscores, so "My Station" becomes "My_Station". Without a title, the station
		// name plus the time is used. With neither, the result is "radio_03_07.mp3".
		if (name != null && name.length() > 0)
		{
			titleEdit.setText(Helper.replaceFilename(name) + ".mp3");
			if (radioname != null)
			{
				keywordsEdit.setText(radioname.replace(" ", "_"));
			}
		}
		else if (radioname != null && radioname.length() > 0)
		{
			titleEdit.setText(Helper.replaceFilename(radioname) + "_" + df.format(Calendar.getInstance().getTime()) + ".mp3");
		}
		else
		{
			titleEdit.setText("radio_" + df.format(Calendar.getInstance().getTime()) + ".mp3");
		}
		
		buttonChoose.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View view)
	    	{
	    		FolderDbAdapter fdbAdapter = FolderDbAdapter.getInstance(RadioFile.this);
	    		Folder radioFolder = fdbAdapter.getLocalFolder(fdbAdapter.getRadioFolderId(RadioFile.this));
	    		Intent intent = new Intent(RadioFile.this, DirectoryPicker.class);
	    		intent.putExtra("startdir", radioFolder.getDirectory());
	    		intent.putExtra("headertext", t.get(T.LOCAL_DIRPICKER_HEADER));
	    		intent.putExtra("footertext", t.get(T.LOCAL_DIRPICKER_FOOTER));
	    		startActivityForResult(intent, ACTIVITY_CHOOSE);
	    	}
	    });
		
		buttonSave.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				Bundle bundle = new Bundle();
				
				if (titleEdit.getEditableText().toString() == null ||
						titleEdit.getEditableText().toString().length() == 0)
				{
					Helper.setDialogTheme(RadioFile.this);
					new AlertDialog.Builder(RadioFile.this).setMessage(pref.getText(T.MESSAGE_FILL_TITLE_FIELD))
						.setPositiveButton("OK", null).show();
					pref.resetTheme();
				}
				else if (directory.getText().toString() == null || directory.getText().toString().length() == 0)
				{
					// An empty directory stops the save with a message dialog, so no path is built
					// from a bare "/".
					Helper.setDialogTheme(RadioFile.this);
					new AlertDialog.Builder(RadioFile.this).setMessage(pref.getText(T.MESSAGE_PLEASE_WAIT))
						.setPositiveButton("OK", null).show();
					pref.resetTheme();
				}
				else if (titleEdit.getEditableText().toString().equals(pref.getSyncPreference().getCheat()))
				{
					// A title equal to the sync preference's cheat value is not saved as a file.
					// Instead it sets the application's cheat flag and closes the screen.
					app.setCheat(true);
					finish();
				}
				else
				{
					// The save counter is raised before any file work, so it counts every save
					// that reaches this branch.
					Helper.incrStatistik(RadioFile.this, SimpleTrackerStatistik.SAVE);
					Intent intent = new Intent();
					// The result carries directory + "/" + the title with the same character
					// replacement done in UpdateTask.
					intent.putExtra("internetradioFile", directory.getText().toString() + "/" + Helper.replaceFilename(titleEdit.getEditableText().toString()));
					// The returned path passes only through Helper.replaceFilename, while
					// UpdateTask also turns the characters in its replace array into '_'. The two
					// names therefore match only when the title contains none of those characters.
					setResult(RESULT_OK, intent);
					// Without a connected service, the activity closes with the result set but
					// writes no file here. With one, an indeterminate, non-cancelable progress
					// dialog stays up until UpdateTask ends.
					if (mService != null)
					{
						Helper.setDialogTheme(RadioFile.this);
						pd = ProgressDialog.show(RadioFile.this, t.get(T.MESSAGE_PLEASE_WAIT), t.get(T.MESSAGE_FILE_SAVED), true, false);
						pref.resetTheme();
						new UpdateTask().execute();
					}
					else
					{
						finish();	
					}
				}
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Pairs with the bindService call in onCreate.
	    unbindService(mConnection);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode)
		{
			case ACTIVITY_CHOOSE:
				// A cancelled pick keeps the current directory text. Only a RESULT_OK carrying
				// "pickeddir" replaces it.
				if (resultCode == RESULT_OK)
				{
					Bundle bundleIn = intent.getExtras();
					String pickedDir = bundleIn.getString("pickeddir");
					directory.setText(pickedDir);
				}
				break;
			default:
				break;
		}
	}
	
	private void saveFile(String name)
	{
		try {
			if (!name.toLowerCase().endsWith(".mp3"))
			{
				name = name + ".mp3";
			}
			File tempFile = new File(pref.getCacheDir(), "downloadingMedia.mp3");
			File destFile = new File(name);
			if (destFile.exists())
			{
				destFile.delete();
			}
			if (tempFile.exists())
			{
				Helper.copyFile(tempFile, destFile);
			}
		} catch (Exception e) {
			Log.e("error", "Fehler beim Abspeichern", e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration arg0) 
	{
		super.onConfigurationChanged(arg0);
	}

	private class UpdateTask extends AsyncTask<Object, Integer, Object>
	{
		@Override
		protected Object doInBackground(Object... arg0) {
			// Any of these characters still present after replaceFilename becomes '_', so "a:b?"
			// turns into "a_b_".
			char[] replaceArray = new char[]{'/', '\n', '\r', '\t', 0x00, '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
			String filename = Helper.replaceFilename(titleEdit.getEditableText().toString());
			for (int i=0; i < replaceArray.length; i++)
			{
				filename = filename.replace(replaceArray[i], '_');
			}

    		FolderDbAdapter fdbAdapter = FolderDbAdapter.getInstance(RadioFile.this);
    		Folder radioFolder = new Folder();
    		radioFolder.setName(RadioRecordingFolder.getNameInDb());
			radioFolder.setDirectory(directory.getText().toString());
			// The folder record reuses the stored radio folder id with the directory now shown.
			// The id returned by updateFolder is written back before saving, so saveRadioFile and
			// the second updateFolder act on that row.
			radioFolder.setId(fdbAdapter.getRadioFolderId(RadioFile.this));
			int folderId = fdbAdapter.updateFolder(radioFolder);
			
			radioFolder.setId(folderId);
			FileHelper fh = new FileHelper();
			fh.saveRadioFile(getApplication(), filename, radioFolder);
			fdbAdapter.updateFolder(radioFolder);
			
			MediaDbAdapter mediaAdapter = MediaDbAdapter.getInstance(RadioFile.this);
			// The folder must be rescanned before the lookup, so the just-saved file has a media
			// row that can take the keywords.
			mediaAdapter.updateLocalMedia(radioFolder, t);
			
			Media media = mediaAdapter.getMedia(directory.getText().toString() + "/" + filename);
			// Keywords are applied only when the media row exists with a positive id and the
			// keyword field is non-empty.
			if (media != null && media.getId() > 0 && keywordsEdit != null && keywordsEdit.getText().toString().length() > 0)
			{
				media.setKeywords(keywordsEdit.getText().toString());
				mediaAdapter.updateLocalMedia(media);
			}
			pd.dismiss();
			finish();
			return null;
		}
	}
}
