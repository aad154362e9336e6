/*
 * Builds a horizontal Gallery menu whose first six items are fixed navigation entries and whose
 * remaining items are recently played radio stations or media files, loaded from the database when
 * the helper is constructed. The constructor wires the footer slider buttons and builds the inner
 * adapter; initGallery then attaches that adapter and registers this helper as selection and click
 * listener. Selecting an item swaps the visible items between normal and selected images and text
 * colors. A click starts the matching screen, persists a stop request, or writes a current
 * playlist and launches a player. Gallery positions map to MenuEntries ordinals, so the enum order
 * and baseEntries order must stay aligned.
 */
package com.dorlenex.tracker.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.FMOverview;
import com.dorlenex.tracker.fm.PlaylistOverview;
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.fm.entities.FMPlaylistEntry;
import com.dorlenex.tracker.fm.entities.Timestamp;
import com.dorlenex.tracker.main;
import com.dorlenex.tracker.media.ObvizoPlayer;
import com.dorlenex.tracker.media.MediaOverview;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.Overview;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to dynamically create the menus for the different screens.
 */
public class MenuHelper implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    /**
     * Ordinals double as gallery positions: PREFERENCES through PLAYLIST are positions 0 to 5, in
     * the same order as baseEntries, and LISTSELECT stands for any position after them, so
     * reordering either list changes which action a tap triggers.
     */
    public enum MenuEntries {
        PREFERENCES, STOP, RADIO, HOME, MEDIA, PLAYLIST, LISTSELECT
    }

    /**
     * Chooses which recent list fills the gallery after the base entries, and which player a tap
     * on a list entry starts.
     */
    public enum EntryType {
        LASTMEDIA, LASTRADIO
    }

    private Context context;
    int selectedItem = -1;
    /**
     * Styled theme attributes read once in the constructor; its indices select the images and text
     * colors for every gallery item.
     */
    private TypedArray themeArray;
    private ImageAdapter imageAdapter;
    private EntryType entryType;
    /**
     * Set only by initGallery; the slider button handlers read it on each click.
     */
    private Gallery gallery;
    private ImageButton buttonSliderLinks;
    private ImageButton buttonSliderRechts;

    // Theme attribute indices of the normal and selected menu images
    public BaseMenuEntry[] baseEntries = { new BaseMenuEntry(15, 17, "Settings"),
            new BaseMenuEntry(21, 21, "Stop"),
            new BaseMenuEntry(12, 14, "Radio"),
            new BaseMenuEntry(7, 8, "Home"),
            new BaseMenuEntry(9, 11, "Media"),
            new BaseMenuEntry(18, 20, "Playlist") };

    /**
     * Requires an Activity context whose layout already holds both footer slider buttons, since
     * setSliderButtons casts the context and looks them up here.
     */
    public MenuHelper(Context context, EntryType entryType) {
        this.context = context;

        themeArray = context.obtainStyledAttributes(R.styleable.Theme);
        ObvizoPreferences pref = new ObvizoPreferences(context);
        this.entryType = entryType;
        setSliderButtons();

        // Only one of the two recent lists is loaded, asking for the last 30 entries; the other
        // adapter list stays empty, so getCount effectively adds just one list.
        if (entryType == EntryType.LASTRADIO) {
            List<FMPlaylistEntry> stationList = new ArrayList<FMPlaylistEntry>();

            if (pref != null && context != null) {
                FmPlaylistDbAdapter fmDb = FmPlaylistDbAdapter.getInstance(context);
                stationList = fmDb.getLastPlayed(30);
            }

            this.imageAdapter = new ImageAdapter(context, stationList, EntryType.LASTRADIO);

        } else {
            List<Media> mediaList = new ArrayList<Media>();

            if (pref != null && context != null) {
                PlaylistDbAdapter fmDb = PlaylistDbAdapter.getInstance(context);
                mediaList = fmDb.getLastPlayed(30);
            }

            this.imageAdapter = new ImageAdapter(context, mediaList, EntryType.LASTMEDIA);
        }

    }

    private ImageAdapter getImageAdapter() {
        return imageAdapter;
    }

    public void initGallery(Gallery gallery, MenuEntries entry) {
        this.gallery = gallery;
        gallery.setAdapter(this.getImageAdapter());
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);
        // Preselects the item for the given screen; for example MEDIA has ordinal 4 and highlights
        // the fifth item.
        gallery.setSelection(entry.ordinal());
    }

    /**
     * Repaints every visible child rather than just the old and new selection: the child matching
     * v gets the selected image and theme color 4, and all others get the normal image and color
     * 0.
     */
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        TextView text;
        ImageView image;

        if (parent.getChildCount() > 0) {
            // Adapter position of the first visible child; adding the child index j gives each
            // child's adapter position, e.g. first visible at 3 and j = 2 gives position 5.
            int offset = parent.getPositionForView(parent.getChildAt(0));
            for (int j = 0; j < parent.getChildCount(); j++) {
                text = (TextView) parent.getChildAt(j).findViewById(R.id.gallery_text1);
                image = (ImageView) parent.getChildAt(j).findViewById(R.id.image);
                if (v == parent.getChildAt(j)) {
                    image.setImageResource(imageAdapter.getImageSelected(offset + j));
                    text.setTextColor(themeArray.getColor(4, 0));
                } else {
                    image.setImageResource(imageAdapter.getImage(offset + j));
                    text.setTextColor(themeArray.getColor(0, 0));
                }
            }
        }

    }

    public void onNothingSelected(AdapterView parent) {

    }

    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Positions 0 to 5 match a base entry by ordinal; any later position keeps the LISTSELECT
        // default, e.g. position 8 is the third recent entry.
        MenuEntries entry = MenuEntries.LISTSELECT;
        for (MenuEntries menuEntries : MenuEntries.values()) {
            if (menuEntries.ordinal() == position) {
                entry = menuEntries;
            }
        }

        Intent i = null;
        PlaylistDbAdapter playlistAdapter = null;
        ArrayList<String> selectedUrlList = null;
        ObvizoPreferences pref = new ObvizoPreferences(context);
        switch (entry) {
        case PREFERENCES:
            i = new Intent(context, Overview.class);
            context.startActivity(i);
            break;
        case STOP:
            // Sets both stop flags on the stored timestamp and persists it, leaving it to the code
            // that reads the timestamp to stop playback; no activity is started here.
            Timestamp timestamp = TimestampHelper.getTimestamp(context);
            timestamp.setFmstop(true);
            timestamp.setMediastop(true);
            TimestampHelper.persistTimestamp(context, timestamp);
            Helper.showMessage(context, pref.getText(T.MESSAGE_STOP_PLAYER));
            break;
        case RADIO:
            i = new Intent(context, FMOverview.class);
            context.startActivity(i);
            break;
        case HOME:
            i = new Intent(context, main.class);
            context.startActivity(i);
            break;
        case MEDIA:
            i = new Intent(context, MediaOverview.class);
            context.startActivity(i);
            break;
        case PLAYLIST:
            ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
            menuList.add(new MenuListEntry(R.drawable.blank_line, "Radio"));
            menuList.add(new MenuListEntry(R.drawable.blank_line, "Media"));
            new MenuListAdapter(context, menuList, true);

            // Opens the radio or the media playlist screen depending on which recent list this
            // menu shows.
            if (entryType == EntryType.LASTRADIO) {
                i = new Intent(context, PlaylistOverview.class);
            } else {
                i = new Intent(context, com.dorlenex.tracker.media.PlaylistOverview.class);
            }
            context.startActivity(i);
            break;
        case LISTSELECT:
            ImageAdapter imageAdapter = (ImageAdapter) parent.getAdapter();
            // Converts the gallery position to an index in the recent list by subtracting the base
            // entry count, e.g. 7 - 6 = 1.
            int entryPosition = imageAdapter.getEntryPosition(position);
            playlistAdapter = PlaylistDbAdapter.getInstance(context);
            selectedUrlList = new ArrayList<String>();

            if (entryType != EntryType.LASTRADIO) {
                i = new Intent(context, ObvizoPlayer.class);
                // For media, the whole last-played list from the database becomes the current
                // playlist, and the tapped entry's index plus one is passed along with it.
                List<Media> mediaList = playlistAdapter.getLastPlayed();
                for (Media m : mediaList) {
                    selectedUrlList.add(m.getUrl());
                }
                playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.MEDIA, selectedUrlList,
                        entryPosition + 1);
            } else {
                i = new Intent(context, com.dorlenex.tracker.ui.HomeActivity.class);
                // For radio, only the tapped station's URL is stored, with 0 passed as the
                // position.
                FMPlaylistEntry playlistEntry = imageAdapter.getStationList().get(entryPosition);
                selectedUrlList.add(playlistEntry.getUrl());
                playlistAdapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.RADIO, selectedUrlList, 0);
            }
            // Both branches mark the started activity with the playernewstart extra set to true.
            i.putExtra("playernewstart", true);
            context.startActivity(i);
            break;
        }
    }

    /**
     * Binds the left and right footer buttons to step the gallery selection by one, clamped to 0
     * and getCount() - 1; clicks need initGallery to have run first so that gallery is set.
     */
    private void setSliderButtons() {
        Activity activity = (Activity) context;
        buttonSliderLinks = (ImageButton) activity.findViewById(R.id.buttonSliderLinksFooter);
        buttonSliderLinks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = gallery.getSelectedItemPosition();

                if (position > 0) {
                    gallery.setSelection(position - 1);
                }
            }
        });

        buttonSliderRechts = (ImageButton) activity.findViewById(R.id.buttonSliderRechtsFooter);
        buttonSliderRechts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = gallery.getSelectedItemPosition();

                if (position < (gallery.getCount() - 1)) {
                    gallery.setSelection(position + 1);
                }
            }
        });

    }

    /**
     * Serves base entries first and then recent entries from one shared position space, and
     * supplies the normal and selected images used by onItemSelected.
     */
    private class ImageAdapter extends BaseAdapter {
        private List<FMPlaylistEntry> stationList = new ArrayList<FMPlaylistEntry>();
        private List<Media> mediaList = new ArrayList<Media>();
        private EntryType entryType;

        /**
         * Takes a raw list and stores it as stations or media according to entryType, so the
         * caller must pass elements of the matching type.
         */
        public ImageAdapter(Context c, List entryList, EntryType entryType) {
            this.entryType = entryType;

            if (entryType == EntryType.LASTRADIO) {
                stationList = entryList;
            } else {
                mediaList = entryList;
            }

            mContext = c;
        }

        public int getCount() {
            // Base entries plus whichever list was filled, e.g. 6 + 30 = 36 when thirty stations
            // are loaded.
            return MenuHelper.this.baseEntries.length + stationList.size() + mediaList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        /**
         * Base positions read the theme attribute index stored in baseEntries; stations use their
         * country image in both states, and media entries all use theme index 9, the same index as
         * the Media base entry's normal image.
         */
        public int getImage(int position) {
            int resourceId;
            if (position < MenuHelper.this.baseEntries.length) {
                resourceId = themeArray.getResourceId(baseEntries[position].getImage(), 0);
            } else {
                if (entryType == EntryType.LASTRADIO) {
                    FMPlaylistEntry entry = stationList.get(getEntryPosition(position));
                    resourceId = entry.getCountry().getImageid();
                } else {
                    resourceId = themeArray.getResourceId(9, 0);
                }
            }
            return resourceId;
        }

        /**
         * Mirrors getImage with the selected indices; media entries use theme index 11, matching
         * the Media base entry's selected image.
         */
        public int getImageSelected(int position) {
            int resourceId;
            if (position < baseEntries.length) {
                resourceId = themeArray.getResourceId(baseEntries[position].getImageSelected(), 0);
            } else {
                if (entryType == EntryType.LASTRADIO) {
                    FMPlaylistEntry entry = stationList.get(getEntryPosition(position));
                    resourceId = entry.getCountry().getImageid();
                } else {
                    resourceId = themeArray.getResourceId(11, 0);
                }
            }
            return resourceId;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the layout and caches its view lookups in a ViewHolder only for new views;
            // recycled views reuse the tag, so every branch below must set both image and text
            // again.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.gallery_text, parent, false);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.text1 = (TextView) convertView.findViewById(R.id.gallery_text1);

                holder.image.setBackgroundResource(R.drawable.transparent_background);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Spanned text;

            if (position < MenuHelper.this.baseEntries.length) {
                holder.image.setImageResource(themeArray.getResourceId(baseEntries[position].getImage(), 0));
                holder.text1.setLines(1);
                // Base entries show their fixed name in bold on a single line.
                text = Html.fromHtml("<b>" + MenuHelper.this.baseEntries[position].getName() + "</b>");
                holder.text1.setText(text);
            } else {
                int listPosition = position - MenuHelper.this.baseEntries.length;

                if (entryType == EntryType.LASTRADIO) {
                    FMPlaylistEntry entry = stationList.get(listPosition);

                    String entryName = entry.getName();

                    holder.image.setImageResource(entry.getCountry().getImageid());

                    // Station names are split into two lines by Helper.getCutResult, and the first
                    // line is rendered bold.
                    Helper.CutResult cutResult = Helper.getCutResult(entryName);

                    text = Html.fromHtml("<b>" + cutResult.getLine1() + "</b><br/>" + cutResult.getLine2());

                } else {
                    holder.image.setImageResource(themeArray.getResourceId(9, 0));

                    Media media = mediaList.get(listPosition);
                    String entryName = media.getName();

                    // Media names drop .mp3 or .MP3 and turn underscores into spaces, e.g.
                    // my_song.mp3 becomes my song; a null name becomes empty so the split below
                    // still gets a string.
                    if (entryName != null) {
                        entryName = entryName.replace(".mp3", "");
                        entryName = entryName.replace(".MP3", "");
                        entryName = entryName.replaceAll("_", " ");
                    } else {
                        entryName = "";
                    }
                    Helper.CutResult cutResult = Helper.getCutResult(entryName);

                    text = Html.fromHtml(cutResult.getLine1() + "<br/>" + cutResult.getLine2());
                }

                holder.text1.setText(text);
            }

            // Every returned view gets wrap-content Gallery layout params, whether it is new or
            // recycled.
            convertView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
                    Gallery.LayoutParams.WRAP_CONTENT));

            return convertView;
        }

        private Context mContext;

        public List<FMPlaylistEntry> getStationList() {
            return stationList;
        }

        public List<Media> getMediaList() {
            return mediaList;
        }

        /**
         * Removes the base entry offset used throughout the adapter; base positions give a
         * negative result.
         */
        public int getEntryPosition(int position) {
            return position - MenuHelper.this.baseEntries.length;
        }

        private class ViewHolder {
            ImageView image;
            TextView text1;
        }
    }

    /**
     * Holds theme attribute indices rather than drawable IDs; getImage and getImageSelected
     * resolve them through themeArray.
     */
    public class BaseMenuEntry {
        private Integer image;
        private Integer imageSelected;
        private String name;

        public BaseMenuEntry(Integer image, Integer imageSelected, String name) {
            this.image = image;
            this.name = name;
            this.imageSelected = imageSelected;
        }

        public Integer getImage() {
            return image;
        }

        public Integer getImageSelected() {
            return imageSelected;
        }

        public String getName() {
            return name;
        }
    }
}
