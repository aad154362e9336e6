/*
 * Shows search results as one-line rows and turns a tap on a row into the action for its entry
 * type. getView and getDropDownView both go through createViewFromResource. That method inflates a
 * row, picks the icon by entry type and attaches the entry as the row's tag so the click listeners
 * can read it back. A row tap can post a RadioMessage to the handler. It can also store the
 * current playlist in PlaylistDbAdapter before asking for playback, or start a list or billing
 * activity. The station-taste button opens a six-slot dialog that saves the entry as a
 * StationTaste, and searchTerm is reused to rebuild the file list and to widen the radio list.
 */
package com.dorlenex.tracker.radio.player.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.fm.FavoritEntryList;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.StationTasteDbAdapter;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.fm.entities.StationTaste;
import com.dorlenex.tracker.fm.entities.StreamFormat;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.ObvizoPlayer;
import com.dorlenex.tracker.media.PlaylistEntryList;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.MediaDbAdapter.SearchType;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.MediaEntryView;
import com.dorlenex.tracker.media.entities.MediaEntryView.MediaEntry;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Holds the entry last returned by getItem; the rows read their entry from view tags instead.
	 */
	private 	MediaEntry					entry;
	private 	Context 					mContext;
	private		List<MediaEntryView.MediaEntry>	entryList;
	private 	String 						searchTerm;
	private 	ObvizoPreferences			pref;
	/**
	 * Only the five-argument constructor sets this, and the folder, file, station, more and
	 * taste-dialog paths all post messages through it.
	 */
	private 	Handler 					handler;
	private static final		int			START_ACTIVITY  = 0;

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public SearchListAdapter(Context context, List<MediaEntryView.MediaEntry> entryList, ObvizoPreferences pref, String searchTerm) {
		mContext		=	context;
		this.entryList 		= 	entryList;
		this.pref			= 	pref;
		this.searchTerm		=	searchTerm;
	}

	/**
	 * Replaces the backing list without notifying, so call notifyDataSetChanged afterwards for the
	 * list view to pick up the new count.
	 */
	public void setEntryList(List<MediaEntry> entryList) {
		this.entryList 		= 	entryList;
	}

	public SearchListAdapter(Context context, List<MediaEntryView.MediaEntry> entryList, ObvizoPreferences pref, String searchTerm, Handler handler) {
		mContext		=	context;
		this.entryList 		= 	entryList;
		this.pref			= 	pref;
		this.searchTerm		=	searchTerm;
		this.handler 		=	handler;
	}
	
	public int getCount() {
		return entryList.size();
	}

	public Object getItem(int position) {
		MediaEntryView.MediaEntry entry = entryList.get(position);
		this.entry = entry;
		return entry;
	}

	/**
	 * Item ids are simply positions, so they change whenever the list is replaced.
	 */
	public long getItemId(int position) {
		return (long) position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent);
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent);
	}

	/**
	 * A new row is inflated on every call and convertView is not reused, so each row gets fresh
	 * listeners tied to its own entry.
	 */
	private View createViewFromResource(int position, View convertView, ViewGroup parent) {
		RelativeLayout layout	=	(RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.row_1line_image_right, parent,	false);
		TextView text1			= 	(TextView)  layout.findViewById(R.id.text1);
		ImageView image			= 	(ImageView) layout.findViewById(R.id.image);
		ImageView imageRight	= 	(ImageView) layout.findViewById(R.id.imageRight);
		ImageView buttonStationtaste	= 	(ImageView) layout.findViewById(R.id.buttonStationtaste);
		// The taste button starts hidden; only MORE rows switch it to INVISIBLE, which keeps its
		// space without showing it.
		buttonStationtaste.setVisibility(View.GONE);
		
		MediaEntry entry = entryList.get(position);

        // Theme attributes supply the file and playlist icons; the array is recycled once the
        // switch has read from it.
        TypedArray ta = mContext.obtainStyledAttributes(R.styleable.Theme);

        // The "<Home>" entry is shown as "..." rather than its literal text.
        if (entry.getText().equals("<Home>"))
            text1.setText("...");
        else
            text1.setText(Helper.getBoldText(entry.getText()));
        switch (entry.getEntryTyp()) {
        case FOLDER :
            image.setImageResource(R.drawable.list_folder);
            break;
        case FILE :
            buttonStationtaste.setVisibility(View.GONE);		
            // theme attribute index of the song icon
            image.setImageResource(ta.getResourceId(10,0));
            image.setVisibility(View.VISIBLE);
            imageRight.setVisibility(View.VISIBLE);
            break;
        case STATION :
            // Station text is parsed as HTML, replacing the bold text set above.
            text1.setText(Html.fromHtml(entry.getText()));	
            imageRight.setVisibility(View.GONE);		
            break;
        case MEDIA_PLAYLIST :
            // theme attribute index of the playlist icon
            image.setImageResource(ta.getResourceId(19,0));
            break;
        case RADIO_PLAYLIST :
            image.setImageResource(ta.getResourceId(19,0));
            break;
        case MORE :
            buttonStationtaste.setVisibility(View.INVISIBLE);		
            break;
        default :
            break;
        }	
        ta.recycle();
        // The tag carries the entry to onClick, so a tap acts on this row's entry even if
        // entryList is later replaced.
        layout.setTag(entry);
        layout.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View v) {

            MediaEntry entry = (MediaEntry)v.getTag();
            switch (entry.getEntryTyp()) {
            case FOLDER :
               // The folder's text is sent as the filter so the receiver can show that folder's
               // media list.
               Message folderMsg = handler.obtainMessage(RadioMessage.SHOW_MEDIALIST.ordinal());
               folderMsg.getData().putString("filter", entry.getText());
               handler.sendMessage(folderMsg);
               break;
            case FILE :
               Intent i = new Intent(mContext,	ObvizoPlayer.class);
               ArrayList<String> selectedUrlList 			= 	new ArrayList<String>();
               MediaDbAdapter  dbMediaAdapter			=	MediaDbAdapter.getInstance(mContext);
               // Rebuilds the full-text results for the folder matching the entry, so the playlist
               // covers every search hit there and not only the tapped file.
               Folder folder						 		= 	dbMediaAdapter.getFolderIdFromFilter(entry.getText(), false);
               Cursor cursor 	 							= 	dbMediaAdapter.getNameCursor(folder, SearchType.FULLTEXT, searchTerm, true);
               int fileCounter								=	0;
               int position									=	0;
               // Each row adds its URL from column 2, and position becomes the 1-based count of
               // the row whose name in column 1 equals the tapped text. With rows a, b, c and b
               // tapped, position is 2; if no row matches it stays 0, and with duplicate names the
               // last match wins.
               while (cursor.moveToNext()) {
                    fileCounter++;
                    if (cursor.getString(1)!=null && cursor.getString(1).equals(entry.getText())) {
                 	   position									=	fileCounter;
                    }  			
                    selectedUrlList.add(cursor.getString(2)); 
               }
               cursor.close();			
               PlaylistDbAdapter dbPlaylistAdapter =	PlaylistDbAdapter.getInstance(mContext) ;	
               // The playlist is written before PLAY_MEDIA is posted, so whatever handles the
               // message finds it already stored.
               dbPlaylistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA, selectedUrlList, position);
               Helper.showNotification(mContext);
               handler.sendEmptyMessage(RadioMessage.PLAY_MEDIA.ordinal());
               break;
            case STATION :
               FmDbAdapter dbFmAdapter	= FmDbAdapter.getInstance(mContext);
               FMStation station = dbFmAdapter.getFMStation(entry.getId());	
               // TV streams play only when the sync preference allows them; otherwise the billing
               // screen opens instead.
               if (station.getFormat() == StreamFormat.TV && !pref.getSyncPreference().isAllowed(mContext)) {
                    i = new Intent(mContext, Helper.getBillingClass(mContext));
                    mContext.startActivity(i);
               }
               else {
                    selectedUrlList 		= 	new ArrayList<String>();
                    // A station plays as a one-entry radio playlist holding the getDecrUrl value
                    // at position 0.
                    selectedUrlList.add(station.getDecrUrl());
                    PlaylistDbAdapter playlistAdapter		=	PlaylistDbAdapter.getInstance(mContext) ;	
                    playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.RADIO, selectedUrlList, 0);
                    Helper.showNotification(mContext);
                    handler.sendEmptyMessage(RadioMessage.PLAY_RADIO.ordinal());
               }
               break;
            case MEDIA_PLAYLIST :
               // Both playlist types open their own list activity, passing the entry id under
               // "playlistid".
               i = new Intent(mContext,	PlaylistEntryList.class);
               i.putExtra("playlistid", entry.getId());
               mContext.startActivity(i);			
               break;
            case RADIO_PLAYLIST :
               i = new Intent(mContext, FavoritEntryList.class);
               i.putExtra("playlistid", entry.getId());
               mContext.startActivity(i);			
               break;
               
            case MORE :
               // Asks for the radio list again with showall set and the current search term as
               // filter.
               Message msg = new Message();
               Bundle data = new Bundle();
               data.putBoolean("showall", true);
               data.putString("filter",searchTerm);	
               msg.setData(data);
               msg.what = RadioMessage.SHOW_RADIOLIST.ordinal();
               handler.sendMessage(msg);
               break;
               
            default :
               break;
            }
            }
        });
        buttonStationtaste.setTag(entry);
        buttonStationtaste.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View v) {
               // The entry is final so the dialog callback, which runs after this method returns,
               // can still use it.
               final MediaEntry entry = (MediaEntry)v.getTag();
               String label = pref.getText(T.STATIONBUTTON);
               ArrayList<MenuListEntry> menulist		= new ArrayList<MenuListEntry>();
               // Six slot rows, labelled with the station-button text plus 1 to 6.
               menulist.add(new MenuListEntry(R.drawable.blank_line, label + " 1"));
               menulist.add(new MenuListEntry(R.drawable.blank_line, label + " 2"));
               menulist.add(new MenuListEntry(R.drawable.blank_line, label + " 3"));
               menulist.add(new MenuListEntry(R.drawable.blank_line, label + " 4"));
               menulist.add(new MenuListEntry(R.drawable.blank_line, label + " 5"));
               menulist.add(new MenuListEntry(R.drawable.blank_line, label + " 6"));
               MenuListAdapter adapter = new MenuListAdapter(mContext, menulist, true);
               new AlertDialog.Builder(mContext)
               .setTitle(pref.getText(T.SAVEON))
               .setAdapter(adapter, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int which) {
                     StationTasteDbAdapter dbAdapter	=	StationTasteDbAdapter.getInstance(mContext);
                     // which is the 0-based dialog row, so tapping the third row (which 2) loads
                     // slot 3 and overwrites it with this entry's id and the spoken text "<label>
                     // 3".
                     StationTaste stationTaste			= 	dbAdapter.getStationTasteByTaste(which + 1);
                     stationTaste.setStationid(entry.getId());
                     stationTaste.setStationTasteid(which + 1);
                     stationTaste.setSpeaktext(pref.getText(T.STATIONBUTTON)+ " " + String.valueOf(which+1));
                     dbAdapter.persistStationTaste(stationTaste);
                     // Hiding the keyboard casts mContext to Activity, so this adapter needs an
                     // Activity context; SHOW_HOME is posted afterwards.
                     InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                     Activity activity =	(Activity) mContext;
                     if (imm != null)         
                        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                     handler.sendEmptyMessage(RadioMessage.SHOW_HOME.ordinal());
                   }
                 }).show();

            }
        });
		return layout;
	}

	/**
	 * Returns null, so results arrive only through the constructors or setEntryList.
	 */
	public Filter getFilter() {
		return null;
	}
}
