/*
 * Lists FM stations as rows showing a country image and an HTML label made of the bold station
 * name plus an optional second line. getView and getDropDownView both delegate to
 * createViewFromResource, which reuses recycled rows through a ViewHolder kept in the row's tag.
 * The second line falls back from description to genre to keywords. The station field is
 * overwritten by every getItem, getItemId and row-building call.
 */
package com.dorlenex.tracker.fm.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.entities.Country;
import com.dorlenex.tracker.fm.entities.FMStation;

import java.util.List;

public class FMListAdapter extends BaseAdapter
{
	private List<FMStation> stationList;	
	private Context mContext;
	/**
	 * Scratch reference to the most recently looked-up station; it holds no state between calls.
	 */
	private FMStation station;
	private LayoutInflater layoutInflater;


	public FMListAdapter(Context mContext, List<FMStation> stationList, LayoutInflater inflator)
	{
		this.mContext = mContext;
		this.layoutInflater = inflator;
		this.stationList = stationList;
	}
	
	public FMListAdapter(Context mContext, List<FMStation> stationList, Country country, LayoutInflater inflator)
	{
		this.mContext = mContext;
		this.layoutInflater = inflator;
		this.stationList = stationList;
	}

	public int getCount()
	{
		return stationList.size();
	}

	/**
	 * Returns the station id rather than the station object, the same value getItemId gives.
	 */
	public Object getItem(int position)
	{
		station = stationList.get(position);
		return station.getId();
	}

	public long getItemId(int position)
	{
		station = stationList.get(position);
		return station.getId();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent);
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent);
	}

	private View createViewFromResource(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		station = stationList.get(position);

		String text2 = station.getDescription();

		// Blank counts as missing: a description of "  " trims to length 0, so the genre is tried,
		// and if that is also blank, the keywords.
		if  ((text2 == null) || (text2.trim().length() == 0))
		{
			text2 = station.getGenre();
		}

		if  ((text2 == null) || (text2.trim().length() == 0))
		{
			text2 = station.getKeywords();
		}

		// A new row is inflated only when there is no recycled view to reuse; the holder stored as
		// its tag lets later calls skip the findViewById lookups.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.row_1line_image, parent, false);

			holder.image1 = (ImageView) convertView.findViewById(R.id.image);
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Any failure getting the country image is ignored. The row then shows no image, so a
		// recycled row does not keep the image it already had.
		try { holder.image1.setImageResource(station.getCountry().getImageid());	} catch (Exception e) { holder.image1.setImageDrawable(null); }

		String html = "<b>" + station.getName() + "</b>";

		// The line break is added only when some fallback text exists, so stations without any get
		// a single bold line.
		if  ((text2 != null) && (text2.trim().length() > 0) )
		{
			html = html + " <br/>" + text2;
		}

		holder.text1.setText(Html.fromHtml(html));
		return convertView;
	}

	/**
	 * Caches the row's image and text views so a recycled row can be rebound directly.
	 */
	private class ViewHolder
	{
		ImageView image1;
		TextView text1;
	}
}
