/*
 * Builds one gallery view per Media in the given list, inflating a new layout on every call. Each
 * view takes its icon and text colour from the theme and shows the media name, cleaned and split
 * into two lines. getItem returns the position itself rather than the Media object.
 */
package com.dorlenex.tracker.media.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.entities.Media;

import java.util.List;

public class PlayerGalleryAdapter extends BaseAdapter {
	private List<Media> mediaList;
	private Context mContext;
	public PlayerGalleryAdapter(Context context, List<Media> mediaList) {
		this.mediaList = mediaList;
		this.mContext = context;
	}
	
	public int getCount() {
		return mediaList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position,  View convertView, ViewGroup parent) {
    	// Theme attributes at indexes 9 (icon) and 0 (text colour) are read, then the array is
    	// recycled once both values are taken.
    	TypedArray themeArray = mContext.obtainStyledAttributes(R.styleable.Theme);
    	
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = mInflater.inflate(
				R.layout.gallery_text, parent, false);
    	TextView text1 = (TextView) layout.findViewById(R.id.gallery_text1);
    	ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(themeArray.getResourceId(9, 0));
		image.setBackgroundResource(com.dorlenex.tracker.R.drawable.transparent_background);
    	text1.setTextColor(themeArray.getResources().getColor(themeArray.getResourceId(0, 0)));
    	themeArray.recycle();
    	Media media = mediaList.get(position);
    	
    	String text = media.getName();
    	// The name "my_song.mp3" becomes "my song"; a null name becomes an empty string.
    	if (text != null)
    	{
        	// The extension is removed as literal text, so other parts of the name are kept.
        	text = text.replace(".mp3","");
        	text = text.replace(".MP3","");
        	text = text.replaceAll("_"," ");
    	}
    	if (text == null)
    	{
    		text = "";
    	}
    	
    	// The two lines come from Helper.getCutResult.
    	Helper.CutResult cutResult = Helper.getCutResult(text);
    	// The two lines are joined as HTML; the name text is escaped so it is shown as written.
    	Spanned cutText = Html.fromHtml(TextUtils.htmlEncode(cutResult.getLine1()) + "<br/>" + TextUtils.htmlEncode(cutResult.getLine2())); 

    	text1.setText(cutText);
    	// Gallery.LayoutParams are set because the view is placed inside a Gallery, sized to its
    	// content.
    	layout.setLayoutParams(new Gallery.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return layout;
	}
}
