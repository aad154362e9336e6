/*
 * Shows the tokens stored by TokenDbAdapter in a list, with localized help text above them and
 * action-bar items to add a token, go home or open help. Tapping a row opens a popup that either
 * shares the token's name and key through a send intent or deletes the token after a confirmation
 * dialog. fillList reloads every row from the database and installs a fresh adapter, so tokenList
 * and the row positions always describe the same list. A refresh also happens when a started
 * activity returns result code 1, passed through the handler.
 */
package com.dorlenex.tracker.token;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.adapter.PopupMenuListAdapter;
import com.dorlenex.tracker.entities.MenuEntry;
import com.dorlenex.tracker.helper.FooterHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.Search;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.token.adapter.TokenEntryAdapter;
import com.dorlenex.tracker.token.db.TokenDbAdapter;
import com.dorlenex.tracker.token.entities.Token;
import com.dorlenex.tracker.token.entities.TokenDB;
import com.dorlenex.tracker.ui.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class TokenOverview extends SherlockListActivity 
implements View.OnClickListener{
	/**
	 * Backs the list rows; replaced on each fillList, so a row position indexes it directly.
	 */
	private List<Token> tokenList;
	private FooterHelper footerHelper;
	private ObvizoPreferences pref;
    /**
     * Serves as the request code for started activities, the result code that onActivityResult
     * checks, and the handler message's what.
     */
    private static final int UPDATE_SHOPLIST  = 1;  

  
    public boolean onCreateOptionsMenu(Menu menu) {
    	setTheme(R.style.Theme_Sherlock);
		ObvizoPreferences pref = ObvizoPreferences.getInstance(getApplicationContext());
		Texte t = pref.getTexte();
		getSupportActionBar().setTitle(t.get(T.SYNCHRONIZE));
	   	// Items 1 and 2 have empty titles and show only their icons; their ids must match the
	   	// cases in onOptionsItemSelected.
	   	menu.add(Menu.NONE, 1, Menu.NONE, "").setIcon(R.drawable.plus_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	   	menu.add(Menu.NONE, 2, Menu.NONE, "").setIcon(R.drawable.home_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	   	// Id 3 only anchors the overflow submenu; selecting it falls to the default branch and
	   	// returns false.
	   	SubMenu subMenu0 = menu.addSubMenu(Menu.NONE, 3, Menu.NONE, "");
	   	subMenu0.getItem().setIcon(R.drawable.ic_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	   	subMenu0.add(Menu.NONE, 4, Menu.NONE, t.get(T.HELP));
	   return true;
	}

    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ok = true;
        switch (item.getItemId()) {
            // Each handled case finishes this screen after starting the next one, so Back does not
            // return here.
            case 1: {
            	Intent i = new Intent(this, TokenDetail.class);
            	startActivity(i);
            	finish();
            	break;
            }
            case 2: {
            	Intent i = new Intent(this, HomeActivity.class);
            	startActivity(i);
               	finish();
            	break;
            }
            case 4: {
            	Intent i = new Intent(this, TokenHelp.class);
            	startActivity(i);
               	finish();
            	break;
            }
           default:
            	ok = false;
        }
        return ok;
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout is inflated with it.
		setTheme(R.style.Theme_Sherlock);
		setContentView(R.layout.token_overview);
		pref = ObvizoPreferences.getInstance(this);
		Texte t = pref.getTexte();
		TextView text = (TextView)findViewById(R.id.text_token_help_intro);
		// The help strings contain markup, which Html.fromHtml turns into styled text.
		text.setText(Html.fromHtml(t.get(T.TEXT_TOKEN_HELP_INTRO)));
		TextView text1 = (TextView)findViewById(R.id.text_token_help_add);
		text1.setText(Html.fromHtml(t.get(T.TEXT_TOKEN_HELP_STEP1)));
		TextView text2 = (TextView)findViewById(R.id.text_token_help_send);
		text2.setText(Html.fromHtml(t.get(T.TEXT_TOKEN_HELP_STEP2)));
		TextView text3 = (TextView)findViewById(R.id.text_token_help_mail);
		text3.setText(Html.fromHtml(t.get(T.TEXT_TOKEN_HELP_STEP3)));
		Button buttonOK = (Button)findViewById(R.id.button1);
		buttonOK.setText(t.get(T.HELP));
		// Unlike menu item 4, this button keeps the overview open beneath the help screen.
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(TokenOverview.this, TokenHelp.class);
   		    	startActivity(i);
			}
		});
		fillList();
	}
	
	/**
	 * Reads the whole list on every call and swaps in a new adapter rather than updating the old
	 * one.
	 */
	private void fillList() {
		TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(this);
		tokenList = dbAdapter.getTokenList();
		TokenEntryAdapter adapter = new TokenEntryAdapter(this, tokenList);
		setListAdapter(adapter);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 triggers a reload; any other result leaves the list unchanged.
		switch (resultCode) {
			case UPDATE_SHOPLIST:
				Message message = new Message();
				message.what = UPDATE_SHOPLIST;
				this.handler.sendMessage(message);
				break;
		    default:
			}
     }

	public void onClick(View v) {
		// The view must carry an Integer tag; a null tag throws when it is unboxed to int.
		int tag = (Integer)v.getTag();
		switch (tag) {
			case 1: {
				Intent i = new Intent(this, TokenDetail.class);
       		    startActivityForResult(i, UPDATE_SHOPLIST);
		    	break;
			}
			case 2: {
				Intent i = new Intent(this, Search.class);
       		    startActivityForResult(i, UPDATE_SHOPLIST);
		    	break;
			}
			default:
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, final View v, int position, long id) {
		final Texte t = pref.getTexte();
		// The position maps straight onto tokenList because the adapter uses the list index as the
		// item id.
		final TokenDB token = tokenList.get(position);
        ArrayList<MenuEntry> menuList = new ArrayList<MenuEntry>();
        menuList.add(new MenuEntry(R.drawable.blank_line, t.get(T.SHARE)));
        menuList.add(new MenuEntry(R.drawable.blank_line, t.get(T.DELETE)));
        PopupMenuListAdapter adapter = new PopupMenuListAdapter(this, menuList);

        new AlertDialog.Builder(this)
        .setTitle("Entry")
        .setAdapter(adapter, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which follows the order of menuList: 0 is Share and 1 is Delete.
                switch (which) {
                	case 0: {
                		Intent shareIntent = new Intent(Intent.ACTION_SEND);
                		shareIntent.setType("text/plain");
                		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, t.get(T.SIMPLE_TRACKER) + " - " + t.get(T.SYNC_REQUEST) + ": " + token.getName());
                		// The body is a localized line, a newline, then a fixed web address ending
                		// in the token's key.
                		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, t.get(T.TEXT_OPEN_WITH_TRACKER) + "\n" 
                				+ "http://www.tracker-links.example/simpletracker/" + token.getKey());
             		    // The chooser lets the user pick which app receives the text.
             		    startActivity(Intent.createChooser(shareIntent, t.get(T.SHARE)));
             		    break;
                	}
                	case 1: {
                		// show() returns at once, so resetTheme below runs while the confirmation
                		// is still open; the delete itself happens later, in the OK callback.
                		Helper.setDialogTheme(TokenOverview.this);
	                    new AlertDialog.Builder(TokenOverview.this)
				    	.setIcon(R.drawable.alert_dialog_icon)
				    	.setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))
				    	.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int whichButton) {
				    			TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(TokenOverview.this);
				    			dbAdapter.deleteToken(token);
				    			// Reloading right after the delete keeps tokenList and the visible
				    			// rows in step.
				    			fillList();
				    		}
				    	})
				    	.setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int whichButton) {
				    			dialog.dismiss();
				    		}
				    	})
				    	.show();
	                    pref.resetTheme();
	                    break;
                	}
                	default:
               		break;
                }
            }
        })
        .show();
	}


/**
 * Built as a field initializer, so it is bound to the looper of the thread that creates the
 * activity, and fillList runs there.
 */
private Handler handler = new Handler() {
    
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case UPDATE_SHOPLIST:
				fillList();
				break;
		    default:
			}
		super.handleMessage(msg);
	}
};
	
}
