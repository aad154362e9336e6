/*
 * Feeds a list view with one row per character of the given list, showing that character as text
 * in a one-line row whose image is hidden. Count, item and id all map directly onto list
 * positions.
 */
package com.dorlenex.tracker.radio.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlenex.tracker.R;

import java.util.List;

/**
 * Rows of the A-Z indexer: one letter per row in text1, which the click handlers read as filter.
 */
public class IndexerListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Kept by reference rather than copied, so every call reads the list as it is at that moment.
	 */
	private List<Character> charList;

	public IndexerListAdapter(Context con, List<Character> charList) {
		this.mContext = con;
		this.charList = charList;
	}

	public int getCount() {
		return charList.size();
	}

	public Object getItem(int position) {
		return charList.get(position);
	}

	/**
	 * The id is the position, so a row's id changes whenever the list order changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is passed in. A recycled row already has
		// its image hidden, so only its text is set.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_1line_image, parent, false);
			// letters only, no icon
			convertView.findViewById(R.id.image).setVisibility(View.GONE);
		}
		TextView text1 = (TextView) convertView.findViewById(R.id.text1);
		text1.setText(String.valueOf(charList.get(position)));
		return convertView;
	}
}
