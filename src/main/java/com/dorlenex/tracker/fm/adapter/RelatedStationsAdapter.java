/*
 * Supplies Gallery items for a list of related stations, each showing a country image and the
 * station name split into a bold first line and a plain second line by Helper.getCutResult. Views
 * are reused through a ViewHolder kept in the tag, and getItem and getItemId both return the
 * position.
 */
package com.dorlenex.tracker.fm.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.helper.Helper;

import java.util.List;

public class RelatedStationsAdapter extends BaseAdapter
{
	private Context mContext;
	private List<FMStation> stationList;

	public RelatedStationsAdapter(Context c, List<FMStation> stationList)
	{
		this.stationList = stationList;
		mContext = c;
	}

	public int getCount()
	{
		return stationList.size();
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}
	private class ViewHolder
	{
		ImageView image;
		TextView text1;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The theme attributes are read only when a new view is inflated, and are recycled before
		// binding either way.
		final TypedArray a = mContext.obtainStyledAttributes(R.styleable.Theme);
		ViewHolder holder;

		if  (convertView == null)
		{
			holder = new ViewHolder();
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.gallery_text, parent, false);

			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.text1 = (TextView) convertView.findViewById(R.id.gallery_text1);
			// The text color is the color resource at index 0 of the Theme styleable.
			holder.text1.setTextColor(a.getResources().getColor(a.getResourceId(0, 0)));
			holder.image.setBackgroundResource(R.drawable.transparent_background);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		a.recycle();
		
		// Any exception while binding is logged and the view is still returned, possibly showing
		// what a recycled view held before.
		try
		{
			FMStation station = this.stationList.get(position);
			
			// A failed country image lookup clears the image instead of leaving a recycled one.
			try { holder.image.setImageResource(station.getCountry().getImageid()); } catch (Exception e) { holder.image.setImageDrawable(null); }

			String name = station.getName();
			Helper.CutResult cutResult = Helper.getCutResult(name);
			Spanned html = Html.fromHtml("<b>" + cutResult.getLine1() + "</b><br/>" + cutResult.getLine2());

			holder.text1.setText(html);

		}
		catch (Exception e)
		{
			Log.e("error","Fehler", e);
    	}
		
		// Layout params are set to wrap content on every call, as Gallery requires its own
		// LayoutParams type for its children.
		convertView.setLayoutParams(new Gallery.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		return convertView;
	}

}
