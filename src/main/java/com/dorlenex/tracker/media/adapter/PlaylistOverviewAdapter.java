/*
 * Supplies one row per Playlist for both the list and its drop-down, and both use the same
 * builder. Each row shows the playlist name, passed through Playlist.replacePlaylistName with the
 * text set from the preferences. The row shows a theme icon except for the new-playlist and help
 * types, which hide it. Each call inflates a new row; convertView is not reused.
 */
package com.dorlenex.tracker.media.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.List;

public class PlaylistOverviewAdapter extends BaseAdapter {
	private Context mContext;
	private List<Playlist> playlistList;
	/**
	 * Holds whichever playlist getItem or createViewFromResource read last, not one per row.
	 */
	private Playlist playlist;
	private ObvizoPreferences pref;

	public PlaylistOverviewAdapter(Context context, List<Playlist> playlistList) {
		super();
		this.mContext = context;
		this.pref = new ObvizoPreferences(context);
		this.playlistList = playlistList;
	}

	@Override
	public int getCount() {
		return this.playlistList.size();
	}

	@Override
	public Object getItem(int position) {
		// Besides returning the playlist, this overwrites the shared playlist field.
		this.playlist = this.playlistList.get(position);
		return this.playlist;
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
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent);
	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.playlist = this.playlistList.get(position);
		View layout;
		TextView text1;
		ImageView image;
		
		TypedArray themeArray = mContext.obtainStyledAttributes(R.styleable.Theme);
    	
		layout = mInflater.inflate(R.layout.row_1line_image,
					parent, false);
		text1 =  (TextView) layout.findViewById(R.id.text1);
		text1.setText(Playlist.replacePlaylistName(playlist.getName(), this.pref.getTexte()));
		image = (ImageView) layout.findViewById(R.id.image);
		
		// E_NEWPLAYLIST and F_HELP rows collapse the icon with GONE so the text takes its place;
		// other rows use theme index 19.
		if (playlist.getType() == Playlist.Type.E_NEWPLAYLIST || playlist.getType() == Playlist.Type.F_HELP)
		{
			image.setVisibility(View.GONE);
		}
		else
		{
			image.setImageResource(themeArray.getResourceId(19, 0));
		}

		// Recycled after the only read of the array, index 19.
		themeArray.recycle();
		return layout;
	}

}
