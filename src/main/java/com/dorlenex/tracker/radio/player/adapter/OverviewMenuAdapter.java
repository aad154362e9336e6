/*
 * Builds two-line menu rows with an icon, a bold single-line title, and a second line that appears
 * only when the entry has one. Row views are recycled through a ViewHolder stored in the view's
 * tag, so each call must reset every view property it may have changed for an earlier entry.
 */
package com.dorlenex.tracker.radio.player.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.MenuEntry;
import com.dorlenex.tracker.helper.Helper;

import java.util.List;

public class OverviewMenuAdapter extends BaseAdapter {

	private Context mContext;

	private List<MenuEntry> entryList;

	/**
	 * Caches the row's views so that recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		ImageView image;
		TextView text1;
		TextView text2;
	}

	public OverviewMenuAdapter(Context con, List<MenuEntry> entryList) {
		this.entryList = entryList;
		this.mContext = con;
	}

	@Override
	public int getCount() {
		return entryList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the MenuEntry; callers that want the entry must look it up in
		// their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// read theme attributes
		mContext.obtainStyledAttributes(R.styleable.Theme).recycle();

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_2line_image, parent,
					false);

			holder.image = (ImageView) convertView.findViewById(R.id.image);

			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			// The title is limited to a single line.
			holder.text1.setLines(1);

			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.image.setBackgroundResource(R.drawable.transparent_background);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A failure while binding is logged, and the row is returned as inflated or as last bound,
		// so one bad entry does not stop the list from drawing.
		try {
			MenuEntry entry = entryList.get(position);

			// set correct icon
			try {
				// Icon errors are caught separately so that both texts are still set.
				holder.image.setImageResource(entry.getImage());
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}

			holder.text1.setText(Helper.getBoldText(entry.getName()));

			// An empty second name hides text2; the else branch is needed because a recycled row
			// may have shown text2 for an earlier entry.
			if (entry.getName2().length() > 0) {
				holder.text2.setText(entry.getName2());
				holder.text2.setVisibility(View.VISIBLE);
			} else {
				holder.text2.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			Log.e("error", "Fehler", e);
		}
		return convertView;
	}

}
