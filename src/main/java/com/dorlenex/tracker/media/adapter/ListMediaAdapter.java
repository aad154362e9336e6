/*
 * Supplies rows for a list of Media entries. Depending on a flag fixed at construction, the rows
 * are either checkable rows for multiple selection or rows with an icon and a right-hand action
 * button. When a handler is given, tapping a row stores the home listing of that media's folder as
 * the current media playlist and asks the handler to play it. The action button opens a menu to
 * cut, delete or rename the file, and delete and rename notify the handler with SHOW_MEDIALIST so
 * the owner can reload. Click handlers take the Media from view tags, not from the shared media
 * field.
 */
package com.dorlenex.tracker.media.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.ObvizoPlayer;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;
import com.dorlenex.tracker.ui.CutMp3;

import java.util.ArrayList;
import java.util.List;

public class ListMediaAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	private List<Media> mediaList;
	/**
	 * Overwritten by every getItem and createViewFromResource call, so it holds only the most
	 * recently touched entry. Listeners therefore read view tags instead.
	 */
	private Media media;
	private ObvizoPreferences pref;
	/**
	 * Fixed at construction, this flag decides the row layout for every position.
	 */
	private boolean isMultipleChoiceList;
	/**
	 * May be null. In that case rows get no click listener, and delete and rename send no refresh
	 * message.
	 */
	private Handler handler;
	
	public ListMediaAdapter(Context context,
                            List<Media> mediaList,
                            boolean isMultipleChoiceList,
                            Handler handler) {
		mContext = context;
		pref = new ObvizoPreferences(context);
		this.mediaList = mediaList;
		this.handler = handler;
		this.isMultipleChoiceList = isMultipleChoiceList;
	}

	@Override
	public int getCount() {
		return this.mediaList.size();
	}

	@Override
	public Object getItem(int position) {
		media = mediaList.get(position);
		return media;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {

		return createViewFromResource(position, convertView, parent);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent){
		View layout = null;
        LayoutInflater mInflater = (LayoutInflater)
        	this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        media = mediaList.get(position);
        
        // Multiple-choice rows show only the name in a CheckedTextView and have no action button,
        // so the menu in onClick cannot be reached from them.
        if (this.isMultipleChoiceList) {
        	layout = mInflater.inflate(R.layout.row_multiple_choice, parent, false);
	
			CheckedTextView text1 = (CheckedTextView) layout.findViewById(R.id.text1);
			text1.setText(media.getName());
        }
        else {
        	layout = mInflater.inflate(R.layout.row_1line_image_right, parent, false);
	
			TextView text1 = (TextView) layout.findViewById(R.id.text1);
			text1.setText(media.getName());
			
			mContext.obtainStyledAttributes(R.styleable.Theme).recycle();
			
			ImageButton imageButton = (ImageButton) layout.findViewById(R.id.buttonStationtaste);
			imageButton.setVisibility(View.GONE);
			ImageView image = (ImageView) layout.findViewById(R.id.image);
        	image.setImageResource(R.drawable.media_grey);
        	image.setVisibility(View.VISIBLE);
        	
        	// The right-hand image is the only view wired to this adapter's onClick, and it
        	// carries the Media as its tag.
        	ImageView imageRight = (ImageView) layout.findViewById(R.id.imageRight);
        	imageRight.setVisibility(View.VISIBLE);
        	imageRight.setTag(media);
        	imageRight.setOnClickListener(this);
        }

        // type 1000 marks a folder entry
        if (media.getType() == 1000) {
        	TextView text1 = (TextView) layout.findViewById(R.id.text1);
        	text1.setText(Helper.getBoldText(media.getName()));
        	// Folder entries lose the icon but keep the right-hand button; onClick then ignores
        	// them because their type is not below 1000.
        	ImageView image = (ImageView) layout.findViewById(R.id.image);
        	image.setVisibility(View.GONE);
        }
        // With a handler, every row, including folder entries, starts playback of its folder's list
        // when tapped; without one, the tap is left to the list's own item click.
        layout.setTag(media);
        if (handler != null) layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Media media = (Media)view.getTag();
				Intent i = new Intent(mContext, ObvizoPlayer.class);
				ArrayList<String> selectedUrlList = new ArrayList<String>();

				MediaDbAdapter dbMediaAdapter = MediaDbAdapter.getInstance(mContext);
				Folder folder = dbMediaAdapter.getLocalFolder(media.getFolderid());
				List<Media> nameList = dbMediaAdapter.getNameList(folder, MediaDbAdapter.SearchType.STARTSWITH, "<Home>");
				// The playlist is the folder's entries filtered by the <Home> prefix. Position
				// counts from 1, so tapping the third of five entries gives 3, and an id not found
				// in the list leaves it at 0. If ids repeat, the last match wins.
				int fileCounter = 0;
				int position = 0; 
				for (Media tmpMedia : nameList) {
					fileCounter++;
					if (media.getId() == tmpMedia.getId()) {
						position = fileCounter;
					}
					selectedUrlList.add(tmpMedia.getUrl());
				}
				dbMediaAdapter.close();
				PlaylistDbAdapter dbPlaylistAdapter = PlaylistDbAdapter.getInstance(mContext);
				dbPlaylistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA,
						selectedUrlList, position);
				
				// The playlist must be stored before PLAY_MEDIA is sent, because the message
				// carries only the action and no URLs or position.
				Helper.showNotification(mContext);
				handler.sendEmptyMessage(RadioMessage.PLAY_MEDIA.ordinal());

			}
		});
		return layout;
	}

	@Override
	public void onClick(View view) {
		final Media media = (Media)view.getTag();
		
		// Only entries with a type below 1000 get the action menu; folder entries (1000) and
		// anything above are ignored.
		if (media.getType() < 1000) {
			ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
			
			// Menu positions map by index to the switch cases below: 0 cuts, 1 deletes and 2
			// renames.
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.CUT_MP3)));
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.MESSAGE_REMOVE_FROM_SDCARD)));
			menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.RENAME)));
			
			MenuListAdapter adapter = new MenuListAdapter(mContext, menuList, true);		
			pref.resetTheme();
			new AlertDialog.Builder(mContext)
			.setTitle(pref.getText(T.ACTION))
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					 switch (which) {
						case 0:
							ArrayList<String> selectedUrlList = new ArrayList<String>();	

							MediaDbAdapter dbMediaAdapter = MediaDbAdapter.getInstance(mContext);
							Folder folder = dbMediaAdapter.getLocalFolder(media.getFolderid());
							List<Media> nameList = dbMediaAdapter.getNameList(folder, MediaDbAdapter.SearchType.STARTSWITH, "<Home>");
							// Unlike a row tap, this playlist holds only the chosen file, found
							// again by id in its folder's listing, and starts at position 0.
							// CutMp3 is started with no extras, so it depends on this stored
							// playlist.
							for (Media tmpMedia : nameList) {
								if (media.getId() == tmpMedia.getId()) {
									selectedUrlList.add(tmpMedia.getUrl());
								}
							}

							PlaylistDbAdapter dbPlaylistAdapter = PlaylistDbAdapter.getInstance(mContext);
							dbPlaylistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA,
									selectedUrlList, 0);

							Intent i = new Intent(mContext, CutMp3.class);
							mContext.startActivity(i);
							break;
						case 1:
				        	Helper.setDialogTheme(mContext);
							
				        	new AlertDialog.Builder(mContext)
				        	.setIcon(R.drawable.alert_dialog_icon)
				        	.setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))
				        	.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									MediaDbAdapter dbAdapter = MediaDbAdapter.getInstance(mContext);
									// Deletes the entry through the media adapter. The list on
									// screen is refreshed only when a handler exists to receive
									// SHOW_MEDIALIST.
									dbAdapter.deleteLocalMedia(media);
									Helper.showMessage(mContext, pref.getText(T.MESSAGE_ENTRY_REMOVED));
									if (handler != null) handler.sendEmptyMessage(RadioMessage.SHOW_MEDIALIST.ordinal());
								}
							})
							.setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									
								}
							})
							.show();
							pref.resetTheme();
							break;
						case 2:
							LayoutInflater factory = LayoutInflater.from(mContext);
							final View textEntryView = factory.inflate(R.layout.fm_new_folder_alert, null);
							TextView title = (TextView)textEntryView.findViewById(R.id.fm_new_folder_view);
							title.setText(pref.getText(T.FILENAME));
							
							Helper.setDialogTheme(mContext);
							
							new AlertDialog.Builder(mContext)
			                .setTitle(pref.getText(T.MESSAGE_RENAME_FILE))
			                .setView(textEntryView)
			                .setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int whichButton) {
			        				EditText titleEdit = (EditText)textEntryView.findViewById(R.id.fm_new_folder_edit);
			        				// An empty name shows a warning and leaves the media
			        				// unchanged.
			        				if (titleEdit.getEditableText().toString() != null &&
			        						titleEdit.getEditableText().toString().length() != 0) {
			        					
			        					MediaDbAdapter dbAdapter = MediaDbAdapter.getInstance(mContext);
			        					String url = media.getUrl();
			            				String name = titleEdit.getEditableText().toString();
			            				String extension;
			            				// If the new name has no extension, the old URL's
			            				// extension is kept, so renaming "track.ogg" to "song"
			            				// gives "song.ogg". If the old URL has no dot at all,
			            				// ".mp3" is added.
			            				if (name.indexOf(46) == -1) { // does not contain a .
			            					if (media.getUrl().lastIndexOf(46) > -1) {
			            						extension = media.getUrl().substring(media.getUrl().lastIndexOf(46));
			            					}
			            					else {
			            						extension = ".mp3";
			            					}
			            					name += extension;
			            				}
			            				media.setName(name);
			            				// The URL keeps everything up to and including its last
			            				// character 47, then ends with the new name; a URL without
			            				// that character is replaced by the name alone. Only the
			            				// database row is updated, through updateLocalMedia.
			            				if (url.indexOf(47) > -1)  {
			            					media.setUrl(url.substring(0, url.lastIndexOf(47) + 1) + name);
			            				}
			            				else {
			            					media.setUrl(name);
			            				}

			            				dbAdapter.updateLocalMedia(media);
			            				if (handler != null) handler.sendEmptyMessage(RadioMessage.SHOW_MEDIALIST.ordinal());
			        				}
			        				else {
			        					// Text empty
			        					Helper.setDialogTheme(mContext);
			        					new AlertDialog.Builder(mContext)
			                            .setMessage(pref.getText(T.MESSAGE_FILL_TITLE_FIELD))
			                            .setPositiveButton("OK", null)
			                            .show();
			        					pref.resetTheme();
			        				}
			                	}
			                })
			                .setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int whichButton) {
			                	}
			                })
			                .show();
							pref.resetTheme();
							break;
				    }
				}
			})
				.show();
			pref.resetTheme();
		}
	}

}
