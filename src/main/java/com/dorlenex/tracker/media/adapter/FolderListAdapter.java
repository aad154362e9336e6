/*
 * Supplies rows for a list of Folder entries and turns taps and long presses on them into
 * navigation, dialogs and deletions. Each wired view carries its Folder as a tag, and the shared
 * onClick and onLongClick handlers read it back, so any view registered with this adapter as a
 * listener must hold a Folder tag. LOCALDIR rows open folder browsing or search, and offer edit
 * and delete on a long press. Rows of the other folder types act as single-tap action entries.
 * After a deletion the adapter sends FILL_LIST to the handler it was given, leaving the owner to
 * reload the list.
 */
package com.dorlenex.tracker.media.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.DirList;
import com.dorlenex.tracker.media.NameList;
import com.dorlenex.tracker.media.Search;
import com.dorlenex.tracker.media.UpdateLocalMedia;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.RadioRecordingFolder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.LocalMediaEdit;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This Adapter Class is use for display the user folder.
 * 
 * @see FolderDbAdapter
 * @see Folder
 *
 */
public class FolderListAdapter extends BaseAdapter implements Filterable,
		View.OnClickListener, View.OnLongClickListener {
	private Context mContext;

	private List<Folder> folderList;
	
	private ObvizoPreferences pref;
	
	/**
	 * Request code passed with startActivityForResult when the long-press menu opens the edit
	 * screen, so the hosting Activity can recognise that result.
	 */
	private static final int START_ACTIVITY = 1;
	
	/**
	 * Value of Message.what sent to the owner's handler after a folder is deleted, asking it to
	 * refill the list.
	 */
	private static final int FILL_LIST = 2;
	
	private Handler handler;

	/**
	 * The list is used as given, so the owner must keep it in step with what is shown. The handler
	 * must be non-null wherever a folder can be deleted, since the delete path sends to it without
	 * a check.
	 */
	public FolderListAdapter(Context context,
                             List<Folder> folderList,
                             Handler handler) {
		mContext = context;
		pref = new ObvizoPreferences(context);
		this.folderList = folderList;
		this.handler = handler;
	}

	public int getCount() {
		return this.folderList.size();
	}

	public Object getItem(int position) {
		Folder folder = folderList.get(position);
		return folder;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {

		return createViewFromResource(position, convertView, parent);
	}

	/**
	 * Inflates a new row from a layout chosen by the folder type.
	 */
	private View createViewFromResource(int position, View convertView,
			ViewGroup parent){
		View layout = null;
		
		 
        LayoutInflater mInflater = (LayoutInflater)
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        Folder folder = folderList.get(position);
        String folderName = folder.getName();
        // The radio recording folder is stored under a fixed database name. Only the displayed
        // text is swapped for the localized label; the Folder keeps its stored name, which
        // onLongClick compares against.
        if (RadioRecordingFolder.getNameInDb().equals(folderName)) {
        	folderName = pref.getText(T.RADIOFOLDER);
        }
        // LOCALDIR rows register click and long click on the text and the icon separately, plus a
        // search button, rather than on the whole row.
        if (folder.getType() == Folder.Type.LOCALDIR) {
        	layout = mInflater.inflate(R.layout.row_1line_image_right, parent, false);
        
	
			TextView text1 = (TextView) layout.findViewById(R.id.text1);
			
			text1.setTag(folder);
			text1.setOnClickListener(this);
			text1.setOnLongClickListener(this);
			
			ImageView searchButton = (ImageView)layout.findViewById(R.id.buttonSearch);
			searchButton.setTag(folder);
			// Opens Search for the folder tagged on this button, passing its id as the folderid
			// extra.
			searchButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ImageView button = (ImageView)view;
					Folder localFolder = (Folder)button.getTag();
					Intent i = new Intent(mContext, Search.class);
					i.putExtra("folderid", localFolder.getId());
					mContext.startActivity(i);
					
				}
			});
			searchButton.setOnLongClickListener(this);
			ImageView image = (ImageView)layout.findViewById(R.id.image);
			image.setTag(folder);
			image.setOnClickListener(this);
			image.setOnLongClickListener(this);
			
			text1.setText(folderName);
        }
        else {
        	// Other entry types, such as new, help and refresh, show a bold label with the icon
        	// hidden. They respond only to a tap on the whole row and get no long-press menu.
        	layout = mInflater.inflate(R.layout.row_1line_image, parent, false);
        	layout.setTag(folder);
    		layout.setOnClickListener(this);
        	ImageView imageView = (ImageView)layout.findViewById(R.id.image);
        	imageView.setVisibility(View.GONE);
        	
        	TextView text1 = (TextView) layout.findViewById(R.id.text1);
        	text1.setText(Helper.getBoldText(folderName));
        }
		return layout;
	}

	@Override
	public Filter getFilter() {

		return mediaFilter;
	}

	private MediaFilter mediaFilter = new MediaFilter();

	class MediaFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
		}

	}

	@Override
	public void onClick(View v) {
		// The tag set in createViewFromResource supplies the Folder, so every view routed here
		// needs one.
		Folder folder = (Folder)v.getTag();
		Intent i;
		switch(folder.getType()) {
		case LOCALDIR:
			i = new Intent(this.mContext, UpdateLocalMedia.class);
			FolderDbAdapter dbFolder = FolderDbAdapter.getInstance(mContext);
			
			// When the folder holds only its home directory, the directory level is skipped:
			// NameList is opened with a <Home> prefix filter instead of DirList. In both branches
			// setClass replaces the UpdateLocalMedia class the intent was built with.
			if (dbFolder.isOnlyHomeDir(folder.getId())) {
				i.setClass(mContext, NameList.class);
				i.putExtra("filter", "<Home>");
				i.putExtra("searchtype", MediaDbAdapter.SearchType.STARTSWITH.toString());
			}
			else {
				i.setClass(mContext, DirList.class);
			}
			i.putExtra("folderid", folder.getId());
			mContext.startActivity(i);

			break;

		case LOCALDIR_NEW:
			i = new Intent(this.mContext, LocalMediaEdit.class);
			// Passes 0 as the _id extra, where the long-press edit path passes the folder's real
			// id.
			i.putExtra("_id", 0);
			mContext.startActivity(i);
			break;

		case LOCALDIR_HELP:
			// The dialog theme is set before the builder and reset right after show(), the same
			// pairing used around the delete confirmation.
			Helper.setDialogTheme(mContext);
			
			new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(pref.getText(T.MESSAGE_EDIT_DELETE))
			.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}	
			})
				.show();
			pref.resetTheme();
			break;
			
		case LOCALDIR_REFRESH:
			i = new Intent(this.mContext, UpdateLocalMedia.class);
			mContext.startActivity(i);
			break;
		}
		
	}

	@Override
	public boolean onLongClick(View v) {
		ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();

		// Menu positions map to actions by index: 0 is edit and 1 is delete. The radio recording
		// folder gets only the edit entry, so it cannot be deleted from here.
		final Folder folder = (Folder)v.getTag();
		menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.EDIT)));
		if (!folder.getName().equals(RadioRecordingFolder.getNameInDb())) {
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.DELETE)));
		}

		if (menuList.size() > 0)
		{
			MenuListAdapter adapter = new MenuListAdapter(mContext, menuList, true);		
			
			new AlertDialog.Builder(mContext)
			.setTitle(pref.getText(T.ACTION))
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					 switch (which) {
				        case 0:
				            // Requires mContext to be an Activity, because the result is sent back
				            // to it under the START_ACTIVITY request code.
				            Intent i = new Intent(mContext, LocalMediaEdit.class);
				          
				            i.putExtra("_id", folder.getId());
				            ((Activity)mContext).startActivityForResult(i, START_ACTIVITY);
				            break;
				        case 1:
				        	Helper.setDialogTheme(mContext);
							
				        	new AlertDialog.Builder(mContext)
				        	.setIcon(R.drawable.alert_dialog_icon)
				        	.setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))
				        	.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// The folder is removed from the database first. The visible
									// list changes only when the owner handles FILL_LIST, because
									// this adapter never modifies folderList itself.
									FolderDbAdapter dbFolder = FolderDbAdapter.getInstance(mContext);
									dbFolder.deleteFolder(folder);
									Helper.showMessage(mContext, pref.getTexte().get(T.MESSAGE_ENTRY_REMOVED));
									Message message = new Message();
									message.what = FILL_LIST;
									handler.sendMessage(message);
								}
							})
							.setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									
								}
							})
							.show();
				            break;
				    }
				}
			})
				.show();
			pref.resetTheme();
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

}
