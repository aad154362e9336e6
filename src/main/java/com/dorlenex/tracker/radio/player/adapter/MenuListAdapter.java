/*
 * Supplies rows for a list or drop-down of menu entries, each showing an optional icon beside bold
 * text. Both getView and getDropDownView go through createViewFromResource, which inflates a new
 * row_1line_image layout on every call without reusing convertView.
 */
package com.dorlenex.tracker.radio.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.List;

public class MenuListAdapter extends BaseAdapter {

    private ObvizoPreferences pref;
    private List<MenuListEntry> menuList;
    /**
     * Last entry read by getItem or createViewFromResource; it is overwritten on each call, so it
     * keeps no row state between calls.
     */
    private MenuListEntry menuEntry;
    private Context mContext;
    /**
     * When true, every row hides its icon; only the three-argument constructor sets it.
     */
    private boolean ignoreImage = false;

    public MenuListAdapter(Context con, List<MenuListEntry> menuList) {
        this.mContext = con;
        this.menuList = menuList;
    }

    public MenuListAdapter(Context con, List<MenuListEntry> menuList, boolean ignoreImage) {
        this.mContext = con;
        this.ignoreImage = ignoreImage;
        this.menuList = menuList;
    }

    public int getCount() {
        return menuList.size();
    }

    public Object getItem(int position) {
        // Returns the MenuListEntry itself, so callers get the entry rather than an index.
        menuEntry = menuList.get(position);
        return menuEntry;
    }

    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        return createViewFromResource(position, convertView, parent);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return createViewFromResource(position, convertView, parent);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent) {
        // read theme attributes
        mContext.obtainStyledAttributes(R.styleable.Theme).recycle();

        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        menuEntry = menuList.get(position);
        View layout;
        // A fresh layout is inflated on each call and convertView is ignored, so nothing from a
        // previous row carries over.
        layout = mInflater.inflate(R.layout.row_1line_image, parent, false);

        /**
         * img icon
         */
        ImageView image = (ImageView) layout.findViewById(R.id.image);

        image.setImageResource(menuEntry.getImageid());

        // The icon is hidden either for the whole adapter or for entries that use blank_line,
        // which collapses the gap in the row.
        if (ignoreImage == true || menuEntry.getImageid() == R.drawable.blank_line) {
            image.setVisibility(View.GONE);
        }

        TextView text = (TextView) layout.findViewById(R.id.text1);
        // Entry text is always shown through Helper.getBoldText.
        text.setText(Helper.getBoldText(menuEntry.getText()));

        return layout;

    }
}
