/*
 * Shows playlist entries as rows with a name, a station-button icon and a delete icon, and reports
 * the results of clicks to the owning screen as RadioMessage ordinals sent to the handler. A row
 * click looks the station up by its decrypted URL. A TV-format station opens the billing screen
 * unless the sync preference allows it. Otherwise, and for every other station, the row click
 * stores a one-URL current radio playlist and sends PLAY_RADIO. The station button saves the
 * station to one of six slots and sends SHOW_HOME. Delete asks for confirmation, removes the entry
 * from the recent list and sends SHOW_RADIOLIST.
 */
package com.dorlenex.tracker.fm.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.entities.SimpleTrackerStatistik;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.fm.db.StationTasteDbAdapter;
import com.dorlenex.tracker.fm.entities.FMPlaylistEntry;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.fm.entities.StationTaste;
import com.dorlenex.tracker.fm.entities.StreamFormat;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

public class FMPlaylistEntryListAdapter extends BaseAdapter
{
	private List<FMPlaylistEntry> entryList;
	private Context mContext;
	private FMPlaylistEntry entry;
	private Handler handler;
	
	

	/**
	 * The handler must understand the PLAY_RADIO, SHOW_HOME and SHOW_RADIOLIST ordinals sent by
	 * the click listeners.
	 */
	public FMPlaylistEntryListAdapter(Context c, List<FMPlaylistEntry> entryList, Handler handler)
	{
		mContext = c;
		this.handler = handler;
		this.entryList = entryList;
	}

	public int getCount()
	{
		return entryList.size();
	}

	public Object getItem(int position)
	{
		entry = entryList.get(position);
		return entry.getId();
	}

	public long getItemId(int position)
	{
		entry = entryList.get(position);
		return entry.getId();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent);
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent);
	}

	/**
	 * A fresh row is inflated on every call; convertView is never reused, so each row gets new
	 * listeners bound to its own entry.
	 */
	private View createViewFromResource(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		entry = entryList.get(position);

		RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.row_playlist, parent, false);

		ImageView imageDelete = (ImageView) layout.findViewById(R.id.imageDelete);
		ImageView buttonStationtaste = (ImageView) layout.findViewById(R.id.buttonStationtaste);
		
		mContext.obtainStyledAttributes(R.styleable.Theme).recycle();

		TextView text1 = (TextView) layout.findViewById(R.id.text1);
		text1.setText(entry.getName());

		ImageView view1 = (ImageView) layout.findViewById(R.id.image);
		
		// Each clickable view carries its entry as a tag, so listeners read the entry they were
		// built for rather than the entry field, which later calls overwrite.
		layout.setTag(entry);
		layout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				FMPlaylistEntry entry = (FMPlaylistEntry) view.getTag();
				
				FmDbAdapter db = FmDbAdapter.getInstance(mContext);
				
				FMStation station = db.getFMStation(entry.getDecrUrl());
				
				// A null station, or one that is not TV, takes the else branch and plays the URL
				// with no permission check.
				if  ((station != null) && (station.getFormat() == StreamFormat.TV) )
				{ 
					if  (!ObvizoPreferences.getInstance(mContext).getSyncPreference().isAllowed(mContext)) 
					{
						// Helper picks the billing activity class; the TV stream is not queued on
						// this path.
						Intent i = new Intent(mContext, Helper.getBillingClass(mContext));
						mContext.startActivity(i);
					}
					else
					{
						ArrayList<String> selectedUrlList = new ArrayList<String>();
						Helper.trace(mContext, "original url" + entry.getUrl());
						selectedUrlList.add(entry.getDecrUrl());
						Helper.trace(mContext, "original decrurl" + entry.getDecrUrl());

						PlaylistDbAdapter playlistDb = PlaylistDbAdapter.getInstance(mContext);
						// Replaces the current radio playlist with this single URL, starting at
						// index 0.
						playlistDb.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.RADIO, selectedUrlList, 0);

						Helper.showNotification(mContext);
						Helper.incrStatistik(mContext, SimpleTrackerStatistik.PLAYLIST);

						// The message carries only the enum ordinal as its what value, with no
						// payload.
						handler.sendEmptyMessage(RadioMessage.PLAY_RADIO.ordinal());
					}
				}
				else
				{
					ArrayList<String> selectedUrlList = new ArrayList<String>();
					Helper.trace(mContext, "original url" + entry.getUrl());
					selectedUrlList.add(entry.getDecrUrl());
					Helper.trace(mContext, "original decrurl" + entry.getDecrUrl());

					PlaylistDbAdapter playlistDb = PlaylistDbAdapter.getInstance(mContext);
					playlistDb.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.RADIO, selectedUrlList, 0);

					Helper.showNotification(mContext);
					Helper.incrStatistik(mContext, SimpleTrackerStatistik.PLAYLIST);

					handler.sendEmptyMessage(RadioMessage.PLAY_RADIO.ordinal());
				}
				
			}

		});
		
		
		buttonStationtaste.setVisibility(View.VISIBLE);
		buttonStationtaste.setTag(entry);		
		buttonStationtaste.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				final FMPlaylistEntry playlistEntry = (FMPlaylistEntry) view.getTag();
				
				final ObvizoPreferences pref = ObvizoPreferences.getInstance(mContext);
				String STATION = pref.getText(T.STATIONBUTTON);
				
				ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();

				// Six slots; the dialog's which index 0 to 5 maps to slot number 1 to 6.
				menuList.add(new MenuListEntry(R.drawable.blank_line, STATION + " 1"));
				menuList.add(new MenuListEntry(R.drawable.blank_line, STATION + " 2"));
				menuList.add(new MenuListEntry(R.drawable.blank_line, STATION + " 3"));
				menuList.add(new MenuListEntry(R.drawable.blank_line, STATION + " 4"));
				menuList.add(new MenuListEntry(R.drawable.blank_line, STATION + " 5"));
				menuList.add(new MenuListEntry(R.drawable.blank_line, STATION + " 6"));

				MenuListAdapter adapter = new MenuListAdapter(mContext, menuList, true);

				new AlertDialog.Builder(mContext).setTitle(pref.getText(T.SAVEON))

				.setAdapter(adapter, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						// Station selected
						FmDbAdapter db = FmDbAdapter.getInstance(mContext);
						
						FMStation station = db.getFMStation(playlistEntry.getDecrUrl());
						// Only a station already stored with a positive id can be assigned;
						// otherwise the choice closes the dialog without saving.
						if  ((station != null) && (station.getId() > 0)) 
						{
							StationTasteDbAdapter ca = StationTasteDbAdapter.getInstance(mContext);
							// Example: picking the third item gives which=2, so slot 3 is loaded,
							// given this station's id, and its speak text becomes the
							// STATIONBUTTON text followed by " 3".
							StationTaste stationTaste = ca.getStationTasteByTaste(which+1);
							stationTaste.setStationid(station.getId());
							stationTaste.setStationTasteid(which+1);
							stationTaste.setSpeaktext(pref.getText(T.STATIONBUTTON) + " " + String.valueOf((which+1)));
							
							ca.persistStationTaste(stationTaste);
							
							InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
							// Requires mContext to be an Activity; the window token of its decor
							// view is used to hide the soft keyboard.
							Activity activity = (Activity) mContext;

							if (imm != null)
							{
								imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
							}
							
							handler.sendEmptyMessage(RadioMessage.SHOW_HOME.ordinal());
						}
					}
				}).show();
				
			}
		});
		
		imageDelete.setTag(entry);	
		imageDelete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				final FMPlaylistEntry entry = (FMPlaylistEntry) view.getTag();
				final ObvizoPreferences pref = ObvizoPreferences.getInstance(mContext);
				// The dialog theme is set before the builder runs, and resetTheme is called after
				// show() returns.
				Helper.setDialogTheme(mContext);

				new AlertDialog.Builder(mContext).setIcon(R.drawable.alert_dialog_icon).setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))

						.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								FmPlaylistDbAdapter db = FmPlaylistDbAdapter.getInstance(mContext);
								// Removes the entry from the recent-stations list, matching both
								// its id and its URL.
								db.deletePlaylistEntry(Playlist.Type.B_RECENT, entry.getId(), entry.getUrl());
								Helper.showMessage(mContext, pref.getText(T.MESSAGE_ENTRY_REMOVED));
							
								// Asks the owner to rebuild the radio list so the deleted row
								// disappears.
								handler.sendEmptyMessage(RadioMessage.SHOW_RADIOLIST.ordinal());
							}
						})

						.setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener()
						{
							// Cancel does nothing beyond the dialog's own dismissal.
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						}).show();

				pref.resetTheme();
			}
		});

		return layout;
	}
}
