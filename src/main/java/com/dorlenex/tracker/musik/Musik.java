/*
 * Start screen of the music search. Each letter button opens MusikDirList filtered by that letter,
 * the search button opens MusikFileList with the typed text, and the options menu opens
 * DirectoryPicker. Every launch goes through startMusikDirList or startPreferences, which pack the
 * server url, the path prefix and the filters into Intent extras, so the list screens depend on
 * these extra names.
 */
package com.dorlenex.tracker.musik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.DirectoryPicker;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

/**
 * Search screen: letter buttons open the directory list, the search button the file list.
 */
public class Musik extends Activity {

    // Constants
	// Activities
    private static final int ACTIVITY_CREATE=0;
    
    // Menu ids
    private static final int MENU_PROPERTIES = Menu.FIRST;
    /**
     * Selecting this item is accepted in onOptionsItemSelected but starts nothing.
     */
    private static final int MENU_MOUNTPOINTS = Menu.FIRST+1;
    
    /**
     * Server endpoint handed to each list screen as the "url" extra; MusikHelper sends its
     * requests there.
     */
    protected final String url = "http://music.example/apps/controller/start.jsp";
    /**
     * Path prefix sent along as the "prefix" extra and passed on in every request body.
     */
    protected final String prefix = "/mp3/";
    
    /**
     * Read only when the search button is pressed, so it must be assigned in onCreate before any
     * click can arrive.
     */
    private EditText searchText;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before findViewById, otherwise every lookup below returns null
        // and the setOnClickListener calls fail.
        setContentView(R.layout.search_portrait);
        searchText = (EditText) findViewById(R.id.searchtext);
        
        // Buttons
        Button button0 = (Button) findViewById(R.id.buttonSearch);
        // button1 to button25 map, in order, to the filters "0", "a" to "w", and "z"; button0 is
        // the search button. For example, buttonc runs startMusikDirList("c"), which opens
        // MusikDirList with filter "c".
        Button button1 = (Button) findViewById(R.id.button0);
        Button button2 = (Button) findViewById(R.id.buttona);
        Button button3 = (Button) findViewById(R.id.buttonb);
        Button button4 = (Button) findViewById(R.id.buttonc);
        Button button5 = (Button) findViewById(R.id.buttond);
        Button button6 = (Button) findViewById(R.id.buttone);
        Button button7 = (Button) findViewById(R.id.buttonf);
        Button button8 = (Button) findViewById(R.id.buttong);
        Button button9 = (Button) findViewById(R.id.buttonh);
        Button button10 = (Button) findViewById(R.id.buttoni);
        Button button11 = (Button) findViewById(R.id.buttonj);
        Button button12 = (Button) findViewById(R.id.buttonk);
        Button button13 = (Button) findViewById(R.id.buttonl);
        Button button14 = (Button) findViewById(R.id.buttonm);
        Button button15 = (Button) findViewById(R.id.buttonn);
        Button button16 = (Button) findViewById(R.id.buttono);
        Button button17 = (Button) findViewById(R.id.buttonp);
        Button button18 = (Button) findViewById(R.id.buttonq);
        Button button19 = (Button) findViewById(R.id.buttonr);
        Button button20 = (Button) findViewById(R.id.buttons);
        Button button21 = (Button) findViewById(R.id.buttont);
        Button button22 = (Button) findViewById(R.id.buttonu);
        Button button23 = (Button) findViewById(R.id.buttonv);
        Button button24 = (Button) findViewById(R.id.buttonw);
        Button button25 = (Button) findViewById(R.id.buttonz);
        
        // Each letter listener passes a fixed one-character filter, and the one-argument overload
        // sets extendedFilter to false, so the directory list is opened rather than the file list.
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("0");
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("a");
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("b");
            }
        });
        
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("c");
            }
        });

        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("d");
            }
        });
        
        button6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("e");
            }
        });

        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("f");
            }
        });
        
        button8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("g");
            }
        });

        button9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("h");
            }
        });
        
        button10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("i");
            }
        });

        button11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("j");
            }
        });

        button12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("k");
            }
        });
        
        button13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("l");
            }
        });

        button14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("m");
            }
        });
        
        button15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("n");
            }
        });
        
        button16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("o");
            }
        });

        button17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("p");
            }
        });
        
        button18.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("q");
            }
        });

        button19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("r");
            }
        });
        
        button20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("s");
            }
        });

        button21.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("t");
            }
        });
        
        button22.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("u");
            }
        });

        button23.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("v");
            }
        });
        
        button24.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("w");
            }
        });
        
        button25.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMusikDirList("z");
            }
        });
        
        // The typed text goes in as the extended filter: typing "rock" opens MusikFileList with
        // filter "" and extendedfilter "rock". An empty field is still sent, as an empty
        // extendedfilter.
        button0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	startMusikDirList(searchText.getText().toString(), true);
            }
        });
      
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids start at Menu.FIRST so they can be told apart in onOptionsItemSelected; the
        // titles are fixed English strings, not translated text.
        menu.add(0, MENU_PROPERTIES, 0, "Properties");
        menu.add(0, MENU_MOUNTPOINTS, 0, "Mountpoints");           
        return true;
     }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for both known items, including the mountpoint item that does nothing, and
        // false for other ids so other handlers may process them.
        boolean result = true;
        switch (item.getItemId()) {

            case MENU_PROPERTIES:
                startPreferences();
                break;

            case MENU_MOUNTPOINTS:
                break;

            default:
                result = false;
        }

        return result;
    }
    /**
     * Letter buttons use this overload, so their filter always goes in the plain "filter" extra.
     */
    private void startMusikDirList(String filter) {
    	startMusikDirList(filter, false);
    }
    /**
     * Both branches send the same four extras, with the unused filter set to an empty string so
     * the target always finds a non-null value. An extendedFilter of true targets MusikFileList;
     * false targets MusikDirList.
     */
    private void startMusikDirList(String filter, boolean extendedFilter) {
        if(extendedFilter==true) {
        	Intent i = new Intent(this, MusikFileList.class);
        	i.putExtra("filter", "");
        	i.putExtra("extendedfilter", filter);
        	i.putExtra("url", url);
        	i.putExtra("prefix", prefix);
        	// Request code ACTIVITY_CREATE is used for every launch; this class does not override
        	// onActivityResult, so returned results are not read.
        	startActivityForResult(i, ACTIVITY_CREATE);
        }
        else {
        	Intent i = new Intent(this, MusikDirList.class);
        	i.putExtra("filter", filter);
        	i.putExtra("extendedfilter", "");
        	i.putExtra("url", url);
        	i.putExtra("prefix", prefix);
        	startActivityForResult(i, ACTIVITY_CREATE);
        }
    }
    
    /**
     * Opens DirectoryPicker at the media directory stored in ObvizoPreferences, with header and
     * footer texts taken from the same preferences' translations.
     */
    private void startPreferences() {
        Intent i = new Intent(this, DirectoryPicker.class);
        ObvizoPreferences pref = ObvizoPreferences.getInstance(this);
        i.putExtra("startdir", pref.getSdcardMediaDir());
        i.putExtra("headertext", pref.getText(T.LOCAL_DIRPICKER_HEADER));
        i.putExtra("footertext", pref.getText(T.LOCAL_DIRPICKER_FOOTER));
        startActivityForResult(i, ACTIVITY_CREATE);
    }

}
