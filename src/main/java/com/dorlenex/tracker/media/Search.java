/*
 * Shows a letter keypad for browsing media in one folder, where the buttons for "0" and a to z
 * respond only when the folder's search data contains that character. onCreate loads the folder
 * named by the "folderid" extra and reads its search-letter cursor. getSearchLetterSet turns that
 * cursor into the set of keys with no match. prepareButton finds each key's button, and
 * setButtonListener either colours it yellow and leaves it inert or makes it open DirList filtered
 * by that letter. The folder loaded in onCreate is read later by startMusikDirList when a button
 * is tapped.
 */
package com.dorlenex.tracker.media;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Gallery;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.SearchResultType;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.HashSet;

public class Search extends Activity {
    
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;
    /**
     * Request code sent with the DirList launch; this activity does no handling of the result.
     */
    private static final int START_ACTIVITY = 0;
    protected final String prefix = "/mp3/";
    private MediaDbAdapter dbAdapter;
    /**
     * Set in onCreate and read by startMusikDirList, so a tap can only start a search after
     * onCreate has loaded it.
     */
    private Folder folder;
    private ObvizoPreferences pref;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = ObvizoPreferences.getInstance (this);
        
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getOrientation();
        // Only ROTATION_0 counts as portrait; 90, 180 and 270 degrees all get the landscape
        // layout.
        if (wm.getDefaultDisplay().getOrientation() == Surface.ROTATION_0) {
            setContentView (R.layout.search_portrait);
        }
        else {
            setContentView (R.layout.search_landscape);
        }
        
        Gallery gallery = (Gallery) findViewById (R.id.gallery_footer);
        MenuHelper helper = new MenuHelper (this, MenuHelper.EntryType.LASTMEDIA);
        helper.initGallery (gallery, MenuHelper.MenuEntries.MEDIA);


        
        pref.getTexte();
        
        /* get the folder out of the folderid */
        Intent i = getIntent();
        // If the extra is missing, folder id 0 is used and passed to getLocalFolder unchanged.
        int folderId = i.getIntExtra("folderid", 0);
        dbAdapter = MediaDbAdapter.getInstance(this);

        folder = dbAdapter.getLocalFolder(folderId);
        
        Cursor cursor = dbAdapter.getSearchLetters(folder);
        // The set holds the keys with no matching data, so it must be built before any button is
        // prepared; the cursor is closed once the set exists because nothing else reads it.
        HashSet<String> letterSet = getSearchLetterSet (cursor);
        if (cursor != null)
        	cursor.close();
        // Each of the 27 keys is wired in turn; these strings must match those handled by
        // prepareButton and seeded in getSearchLetterSet.
        prepareButton ("0", letterSet);
        prepareButton ("a", letterSet);
        prepareButton ("b", letterSet);
        prepareButton ("c", letterSet);
        prepareButton ("d", letterSet);
        prepareButton ("e", letterSet);
        prepareButton ("f", letterSet);
        prepareButton ("g", letterSet);
        prepareButton ("h", letterSet);
        prepareButton ("i", letterSet);
        prepareButton ("j", letterSet);
        prepareButton ("k", letterSet);
        prepareButton ("l", letterSet);
        prepareButton ("m", letterSet);
        prepareButton ("n", letterSet);
        prepareButton ("o", letterSet);
        prepareButton ("p", letterSet);
        prepareButton ("q", letterSet);
        prepareButton ("r", letterSet);
        prepareButton ("s", letterSet);
        prepareButton ("t", letterSet);
        prepareButton ("u", letterSet);
        prepareButton ("v", letterSet);
        prepareButton ("w", letterSet);
        prepareButton ("x", letterSet);
        prepareButton ("y", letterSet);
        prepareButton ("z", letterSet);
    }
    
    /**
     * Opens the folder listing for the current folder filtered by the tapped letter, sending the
     * result type as the enum's string form.
     */
    private void startMusikDirList(String filter) {
        Intent i = new Intent (this, DirList.class);
        i.putExtra("filter", filter);
        i.putExtra("searchresulttype", SearchResultType.MEDIA_FOLDER.toString());
        i.putExtra("folderid", folder.getId());
        startActivityForResult (i, START_ACTIVITY);
    }
    
    /**
     * Starts from all 27 keys and removes every character found in any row's first column, so it
     * returns the keys that have no data. Example: rows "ab" and "0b" remove "a", "b" and "0",
     * leaving c to z. Matching is case sensitive, so an uppercase "A" removes nothing, and
     * characters outside the keys are ignored. A null cursor leaves all keys in the set.
     */
    private HashSet<String> getSearchLetterSet (Cursor cursor) {
    	HashSet<String> checkSet = new HashSet<String>();
    	checkSet.add("0");
    	checkSet.add("a");
    	checkSet.add("b");
    	checkSet.add("c");
    	checkSet.add("d");
    	checkSet.add("e");
    	checkSet.add("f");
    	checkSet.add("g");
    	checkSet.add("h");
    	checkSet.add("i");
    	checkSet.add("j");
    	checkSet.add("k");
    	checkSet.add("l");
    	checkSet.add("m");
    	checkSet.add("n");
    	checkSet.add("o");
    	checkSet.add("p");
    	checkSet.add("q");
    	checkSet.add("r");
    	checkSet.add("s");
    	checkSet.add("t");
    	checkSet.add("u");
    	checkSet.add("v");
    	checkSet.add("w");
    	checkSet.add("x");
    	checkSet.add("y");
    	checkSet.add("z");
    	
        while (cursor != null && cursor.moveToNext()) {
            char[] cursorArray = cursor.getString(0).toCharArray();
        	for (int i=0; i<cursorArray.length; i++) {
        		if (checkSet.contains(Character.toString(cursorArray[i]))) {
        			checkSet.remove(Character.toString(cursorArray[i]));
        		}
        	}
        }    	
    	
    	return checkSet;
    }
    
    /**
     * Maps a key string to its button id; the letter is expected to be "0" or a lowercase a to z,
     * since any other string leaves returnButton null when it is passed on.
     */
    private Button prepareButton (String letter, HashSet<String> letterSet) {
        Button returnButton = null;
        if ("0".equals (letter)) returnButton = (Button) findViewById (R.id.button0);
        else if ("a".equals (letter)) returnButton = (Button) findViewById (R.id.buttona);
        else if ("b".equals (letter)) returnButton = (Button) findViewById (R.id.buttonb);
        else if ("c".equals (letter)) returnButton = (Button) findViewById (R.id.buttonc);
        else if ("d".equals (letter)) returnButton = (Button) findViewById (R.id.buttond);
        else if ("e".equals (letter)) returnButton = (Button) findViewById (R.id.buttone);
        else if ("f".equals (letter)) returnButton = (Button) findViewById (R.id.buttonf);
        else if ("g".equals (letter)) returnButton = (Button) findViewById (R.id.buttong);
        else if ("h".equals (letter)) returnButton = (Button) findViewById (R.id.buttonh);
        else if ("i".equals (letter)) returnButton = (Button) findViewById (R.id.buttoni);
        else if ("j".equals (letter)) returnButton = (Button) findViewById (R.id.buttonj);
        else if ("k".equals (letter)) returnButton = (Button) findViewById (R.id.buttonk);
        else if ("l".equals (letter)) returnButton = (Button) findViewById (R.id.buttonl);
        else if ("m".equals (letter)) returnButton = (Button) findViewById (R.id.buttonm);
        else if ("n".equals (letter)) returnButton = (Button) findViewById (R.id.buttonn);
        else if ("o".equals (letter)) returnButton = (Button) findViewById (R.id.buttono);
        else if ("p".equals (letter)) returnButton = (Button) findViewById (R.id.buttonp);
        else if ("q".equals (letter)) returnButton = (Button) findViewById (R.id.buttonq);
        else if ("r".equals (letter)) returnButton = (Button) findViewById (R.id.buttonr);
        else if ("s".equals (letter)) returnButton = (Button) findViewById (R.id.buttons);
        else if ("t".equals (letter)) returnButton = (Button) findViewById (R.id.buttont);
        else if ("u".equals (letter)) returnButton = (Button) findViewById (R.id.buttonu);
        else if ("v".equals (letter)) returnButton = (Button) findViewById (R.id.buttonv);
        else if ("w".equals (letter)) returnButton = (Button) findViewById (R.id.buttonw);
        else if ("x".equals (letter)) returnButton = (Button) findViewById (R.id.buttonx);
        else if ("y".equals (letter)) returnButton = (Button) findViewById (R.id.buttony);
        else if ("z".equals (letter)) returnButton = (Button) findViewById (R.id.buttonz);

        setButtonListener (returnButton, letter, letterSet);
        return returnButton;
    }
    
    private void setButtonListener (Button button, final String letter, HashSet<String> letterSet) {
		// A key in the set has no matching data, so it is coloured yellow and gets no click
		// listener here; every other key starts the filtered list. Example: with "c" in the set,
		// button c turns yellow, while "a", which has data, opens DirList with filter "a".
		if (letterSet.contains(letter)) {
			button.setTextColor (getResources().getColor(R.color.solid_yellow));
		}
		else {
			button.setOnClickListener( new View.OnClickListener() {
				public void onClick( android.view.View view){
					// letter is declared final so that the anonymous listener can capture it.
					Search.this.startMusikDirList (letter);
		        }
			});
		}
    }

    /**
     * Menu creation is delegated to ActionHelper, and true is returned so the menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
      ActionHelper.createOptionMenu (this, menu);
      return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      ActionHelper.startMenuActivity (this, item.getItemId());
      // Every item is reported as handled after ActionHelper starts its activity.
      return true;
    }    
}
