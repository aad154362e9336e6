/*
 * Edits one local media folder whose id arrives in the "_id" extra: the folder is loaded from the
 * folder database, its name and directory are shown, and the directory can be replaced through
 * DirectoryPicker, whose answer comes back in onActivityResult. Saving checks that both fields are
 * filled, writes the folder back and keeps the id the database returns. It then rescans the
 * folder's media in UpdateTask behind a progress dialog, and when the rescan finishes the task
 * closes this screen and opens MediaOverview.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.MediaOverview;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.RadioRecordingFolder;

public class LocalMediaEdit extends Activity {
	private ObvizoPreferences pref;
	private EditText titleEdit;
	private TextView directory;
	private FolderDbAdapter dbAdapter;
	private Folder folder;
	private Texte t;
	private static final int ACTIVITY_CHOOSE=1;
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.local_media_edit);
		
		//check orientation and use correct layout
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) 
			setContentView(R.layout.local_media_edit_portrait);
		else 
			setContentView(R.layout.local_media_edit);
		
		 dbAdapter= FolderDbAdapter.getInstance(this);
		 
		 Bundle extras=getIntent().getExtras();
		 
		 folder = dbAdapter.getLocalFolder(extras.getInt("_id"));
		 // A folder with an empty directory starts with the configured SD card media directory,
		 // which is also what DirectoryPicker opens first.
		 if ("".equals(folder.getDirectory()))
			 folder.setDirectory(pref.getSdcardMediaDir());
		 
		 t=pref.getTexte();
		 ImageButton buttonSave = (ImageButton) findViewById(R.id.button_save);
		 ImageButton buttonChoose = (ImageButton) findViewById(R.id.button_folder_choose);
		 ImageButton buttonCancel = (ImageButton) findViewById(R.id.button_close);
		 titleEdit=(EditText) findViewById(R.id.loc_title_edit);
		 directory=(TextView) findViewById(R.id.loc_dir_text);
		 // The radio recordings folder shows a translated label instead of its stored name and
		 // cannot be edited; the save handler checks isEnabled so the label is never saved as its
		 // name.
		 if ((folder.getName()!=null) && folder.getName().equals(RadioRecordingFolder.getNameInDb())) {
			 titleEdit.setText(pref.getText(T.RADIOFOLDER));
			 titleEdit.setEnabled(false);
		 } else {
			 titleEdit.setText(folder.getName());
		 }
		 directory.setText(folder.getDirectory());
		 
		 	 
		 buttonChoose.setOnClickListener(new View.OnClickListener() {  
	            public void onClick(View view) {  
	            	Intent i = new Intent(LocalMediaEdit.this, DirectoryPicker.class);
	            	i.putExtra("startdir",folder.getDirectory());
	            	i.putExtra("headertext",t.get(T.LOCAL_DIRPICKER_HEADER));
	            	i.putExtra("footertext",t.get(T.LOCAL_DIRPICKER_FOOTER));
	            	// The chosen path returns under "pickeddir" with request code ACTIVITY_CHOOSE.
	            	startActivityForResult(i, ACTIVITY_CHOOSE);
	            }  
	        });
		 
		 buttonSave.setOnClickListener(new View.OnClickListener() {  
	            public void onClick(View view) {  
	            	Bundle bundle = new Bundle();
	            	
	            	if ((titleEdit.getEditableText().toString()==null) ||
            			 (titleEdit.getEditableText().toString().length()==0))
	            	{
	            		// The dialog theme is set before the dialog is built and reset right after
	            		// show, so the normal theme applies again afterwards.
	            		Helper.setDialogTheme(LocalMediaEdit.this);
	            		AlertDialog alertDialog = new AlertDialog.Builder(LocalMediaEdit.this).
	            		setMessage(pref.getText(T.MESSAGE_FILL_TITLE_FIELD)).
	            		setPositiveButton( "OK" , null).show();
	            		pref.resetTheme();
	            	} else if ((directory.getText().toString()==null) ||
            			   (directory.getText().toString().length()==0))
	            	{
	            		Helper.setDialogTheme(LocalMediaEdit.this);
	            		AlertDialog alertDialog = new AlertDialog.Builder(LocalMediaEdit.this).
	            		setMessage(pref.getText(T.MESSAGE_FILL_DIRECTORY_FIELD)).
	            		setPositiveButton( "OK" , null).show();
	            		pref.resetTheme();
	            	} else {
	            		// The recordings folder keeps its stored name; its field only shows the label.
	            		if (titleEdit.isEnabled()) folder.setName(titleEdit.getEditableText().toString());
	            		folder.setDirectory(directory.getText().toString());
	            		// updateFolder returns the folder's id, which is stored back so UpdateTask
	            		// rescans the folder under that id, for example a folder opened with _id
	            		// 0.
	            		int  folderId = dbAdapter.updateFolder(folder);
	            		 folder.setId(folderId);
	            		 
	                	 Helper.setDialogTheme(LocalMediaEdit.this);
	            		 // Indeterminate and not cancelable; UpdateTask.onPostExecute dismisses
	            		 // it.
	            		 pd = ProgressDialog.show(LocalMediaEdit.this, t.get(T.MESSAGE_PLEASE_WAIT), t.get(T.MESSAGE_REFRESH_LOCAL_MEDIA), true,false);
	                	 pref.resetTheme();
	            		 new UpdateTask().execute();
	            	}
	            	
	            }  
	        });
		 
		 buttonCancel.setOnClickListener(new View.OnClickListener() {  
	            public void onClick(View view) {  
	            	finish();
	            }  
	        });
		
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent i)  
	{  
		Bundle bundle;  
		super.onActivityResult(requestCode, resultCode, i);  
	 
		switch(requestCode)  
		{  
			case ACTIVITY_CHOOSE:   
				// A cancelled picker leaves the shown directory unchanged, and a picked path is
				// only written to the folder on save.
				if(resultCode == RESULT_OK)  
				{  
					bundle = i.getExtras();  
					String pickedDir = bundle.getString("pickeddir");
					directory.setText(pickedDir);
				}  
			default:  
				break;  
		}  
	}
	
	public void onConfigurationChanged(Configuration newConfig) {	
	    super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Both menu methods hand the work to ActionHelper and report the menu as shown and each item
	 * as handled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionHelper.createOptionMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionHelper.startMenuActivity(this, item.getItemId());
		return true;
	}
	
	 /**
	  * Runs updateLocalMedia for the saved folder off the UI thread, then on the UI thread
	  * dismisses the dialog and replaces this screen with MediaOverview.
	  */
	 private class UpdateTask  extends AsyncTask {
			@Override
		protected Object doInBackground(Object... params) {
				 MediaDbAdapter mediaAdapter=MediaDbAdapter.getInstance(LocalMediaEdit.this);
	        	 mediaAdapter.updateLocalMedia(folder, t);
	        	 return null;
		  }

			@Override
			protected void onPostExecute(Object result) {
				pd.dismiss();
				LocalMediaEdit.this.finish();
				
				Intent i = new Intent(LocalMediaEdit.this, MediaOverview.class);
				 
			    startActivity(i);
		  }
	 }
}
