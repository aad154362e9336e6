/*
 * Runs the main screen by swapping fragments among fixed layout containers in response to messages
 * on one main-thread Handler. Menu actions, the search box, onCreate and configuration changes
 * post RadioMessage ordinals or sync replies to that handler. The handler then builds the home,
 * radio player, media player or search list layout and decides whether a banner fragment goes into
 * the ad container. onCreate first routes to update, storage, first-run or banner screens, and
 * only otherwise shows content and starts the station, SyncGooglePlay and delayed public-run
 * syncs. Touches inside the registered banner layout are counted while showBanner is set, and the
 * Quick-Sync entry creates a token whose server reply returns through the same handler.
 */
package com.dorlenex.tracker.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.NotEnoughSpace;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.billing.BannerBilling;
import com.dorlenex.tracker.billing.SyncGooglePlay;
import com.dorlenex.tracker.entities.Banner;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.db.StationDbSync;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.RunStateHelper;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.media.entities.ScrollTextView;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.ObvizoUpdate;
import com.dorlenex.tracker.preferences.Help;
import com.dorlenex.tracker.preferences.Language;
import com.dorlenex.tracker.preferences.OverviewSub;
import com.dorlenex.tracker.publicrun.db.PublicRunDbSync;
import com.dorlenex.tracker.publicrun.ui.PublicRunsActivity;
import com.dorlenex.tracker.radio.player.adapter.AutoCompleteAdapter;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.db.RunEntryDbSync;
import com.dorlenex.tracker.run.entities.Run;
import com.dorlenex.tracker.run.entities.RunState;
import com.dorlenex.tracker.run.ui.MapFragment;
import com.dorlenex.tracker.run.ui.MyRunsActivity;
import com.dorlenex.tracker.token.TokenOverview;
import com.dorlenex.tracker.token.db.TokenDbAdapter;
import com.dorlenex.tracker.token.db.TokenDbSync;
import com.dorlenex.tracker.token.entities.Token;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeActivity extends SherlockFragmentActivity {
	private ObvizoPreferences pref;
	/**
	 * Stays null until onCreateOptionsMenu runs. SHOW_HOME and the two play branches null-check it
	 * before clearing it.
	 */
	private AutoCompleteTextView searchText;
	/**
	 * Progress dialog shown for the first-run FM setup or for Quick-Sync. It is dismissed by
	 * InsertTask.onPostExecute or by the MESSAGE_TOKENSYNC branch.
	 */
	private ProgressDialog pd;
	/**
	 * Receives SHOW_RADIOLIST filter messages from the search box. It is only assigned through
	 * setListHandler, so it stays null until a caller registers one.
	 */
	private Handler listHandler;
	/**
	 * The region whose window bounds dispatchTouchEvent tests for banner clicks. It is only
	 * assigned through setBannerlayout.
	 */
	private LinearLayout bannerlayout;
	/**
	 * Token created by Quick-Sync. The MESSAGE_TOKENSYNC branch reloads it by this token's id, so
	 * it must still hold that token when the reply arrives.
	 */
	private Token token;
	private boolean showBanner=false;
	private MenuItem searchMenuItem;
	/**
	 * The latest SearchListFragment placed into layout_head by SHOW_MEDIALIST or SHOW_RADIOLIST.
	 */
	private SearchListFragment searchFragment; 
	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is bound to
	 * the main thread's looper and every fragment transaction below runs there.
	 * TokenDbSync.MESSAGE_TOKENSYNC and RunEntryDbSync.NEW_ENTRIES are tested first; any other
	 * what value is used as a RadioMessage ordinal.
	 */
	private Handler activityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Read once per message; only SHOW_HOME and the two play branches use it.
			Banner banner = pref.getBanner();
			// Cleared on every message. Only the banner branches below (and PUBLICRUNSYNC) set it back to true, and
			// dispatchTouchEvent counts banner clicks only while it is true.
			showBanner=false;
			try {
				// Reply from the TokenDbSync that Quick-Sync (menu id 8) starts with this handler.
				if (msg.what==TokenDbSync.MESSAGE_TOKENSYNC) {
					if (pd!=null && pd.isShowing()) {
						pd.dismiss();
					}
					TokenDbAdapter tokenDbAdapter = TokenDbAdapter.getInstance(HomeActivity.this);
					// Reloads the token so that the key stored by the sync is visible.
					token=tokenDbAdapter.getToken(token.getId());
					// A null or empty key means the sync produced none. The token is deleted and
					// an error dialog is shown; pressing OK finishes with RESULT_FIRST_USER, and
					// the return skips the rest of the handler.
					if (token.getKey()==null || token.getKey().length()==0) {
						// Fehler!
						tokenDbAdapter.deleteToken(token);
						// setDialogTheme and resetTheme bracket the dialog creation, the same
						// pattern used around both progress dialogs.
						Helper.setDialogTheme(HomeActivity.this);
						new AlertDialog.Builder(HomeActivity.this)
						.setMessage(pref.getText(T.MESSAGE_NETWORK_ERROR))
						.setCancelable(false)
						.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							    setResult(RESULT_FIRST_USER);
							    HomeActivity.this.finish();
							}
					    })
					    .show();
						pref.resetTheme();
						return;
					} else {
						// With a key present, a run entry sync reports to this handler, whose
						// NEW_ENTRIES reply lands in the next branch. TokenOverview is then opened
						// and this activity finished before the share chooser starts. The subject
						// carries the token name and the text ends with the key appended to the
						// web address.
						RunEntryDbSync runEntrySync = new RunEntryDbSync(getApplicationContext(), true, this, false);
						runEntrySync.performDbSync();	
						
						startActivity(new Intent(HomeActivity.this.getApplication(), com.dorlenex.tracker.token.TokenOverview.class));
						HomeActivity.this.finish();
						Texte t = pref.getTexte();
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_SUBJECT, t.get(T.SIMPLE_TRACKER)+" - "+t.get(T.SYNC_REQUEST)+": "+token.getName());
						i.putExtra(Intent.EXTRA_TEXT, t.get(T.TEXT_OPEN_WITH_TRACKER)+"\nhttp://www.radiotracker.example/simpletracker/"+token.getKey());
						startActivity(Intent.createChooser(i, t.get(T.SHARE)));
					}
				} else if (msg.what==RunEntryDbSync.NEW_ENTRIES) { 
					// Runs another RunEntryDbSync with its last flag true, again reporting back to
					// this handler.
					RunEntryDbSync runEntrySync = new RunEntryDbSync(getApplicationContext(), true, this, true);
					runEntrySync.performDbSync();
				} else {
					// msg.what must be a valid RadioMessage ordinal. A valid ordinal without a
					// case falls to default.
					switch (RadioMessage.values()[msg.what]) {
					case SHOW_MEDIALIST:
						// Nur die Liste laden
						try {
							// Blanks six containers (layout_stations is left as it is) and then
							// puts the list into layout_head, replacing the dummy just committed
							// there. commitAllowingStateLoss lets these commits run even after the
							// activity state has been saved.
							DummyFragment df= new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_map, df).commitAllowingStateLoss();
							df= new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_head, df).commitAllowingStateLoss();
							df=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_player, df).commitAllowingStateLoss();
							df=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_settings, df).commitAllowingStateLoss();
							df=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_ads, df).commitAllowingStateLoss();
							df=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_clock, df).commitAllowingStateLoss();
							// Set only when onCreate forwards the intent's mediaurl extra. The
							// media menu item sends an empty message, whose getData is an empty
							// Bundle, so this is null.
							String mediaurl = msg.getData().getString("mediaurl");
							searchFragment= SearchListFragment.newInstance("", mediaurl, true, false);
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_head, searchFragment).commitAllowingStateLoss();
						} catch (IllegalStateException e) {
							
						} catch (Exception e) {
							// Any other exception is logged, a fresh HomeActivity is started and
							// this one finishes. Every branch uses this recovery.
							Log.e("error", "Fehler", e);
							Intent intent = new Intent(HomeActivity.this,HomeActivity.class);
							startActivity(intent);
							finish();							
						}
						break;
					case PUBLICRUNSYNC:
						// no screen change: a banner on screen still counts its clicks
						showBanner = bannerlayout!=null && bannerlayout.isShown();
						// Built with a false flag and no handler, so no reply comes back here.
						PublicRunDbSync publicRunDbSync = new PublicRunDbSync(getApplicationContext(), false);
						publicRunDbSync.performDbSync();
						break;
					case SHOW_HOME:
						// SHOW_HOME clears the search text first.
						if (searchText!=null) {
							searchText.setText("");
						}
						Message msgHome=new Message();
						Bundle bundleHome=new Bundle();
						
						// When the timestamp marks FM as running, a PLAY_RADIO message with
						// newstart false is queued instead of the default true; a running media
						// stream queues PLAY_MEDIA the same way. The layout change happens on that
						// later message, but the banner check below still runs in this pass.
						if (TimestampDbAdapter.getInstance(HomeActivity.this.getApplication()).getTimestamp().isFmrunning()) {
							bundleHome.putBoolean("newstart", false);
							msgHome.setData(bundleHome);
							msgHome.what=RadioMessage.PLAY_RADIO.ordinal();
							activityHandler.sendMessage(msgHome);
						} else if (TimestampDbAdapter.getInstance(HomeActivity.this.getApplication()).getTimestamp().isMediarunning()) {
							bundleHome.putBoolean("newstart", false);
							msgHome.setData(bundleHome);
							msgHome.what=RadioMessage.PLAY_MEDIA.ordinal();
							activityHandler.sendMessage(msgHome);
						} else {
							try {
								if (searchMenuItem!=null) {
									searchMenuItem.collapseActionView();
								}
								// Defaults to 0 when the message carries no data, as with the
								// menu, onCreate and configuration-change messages.
								long runId = msg.getData().getLong("runid",0);
								
								StationFragment stationFragment=new StationFragment();
								getSupportFragmentManager().beginTransaction().replace(R.id.layout_stations, stationFragment).commitAllowingStateLoss();
								DummyFragment df=new DummyFragment();
								getSupportFragmentManager().beginTransaction().replace(R.id.layout_head, df).commitAllowingStateLoss();
								EmptyPlayerFragment playerFragment= new EmptyPlayerFragment();
								getSupportFragmentManager().beginTransaction().replace(R.id.layout_player, playerFragment).commitAllowingStateLoss();
								SettingsFragment settingsFragment=new SettingsFragment();
								getSupportFragmentManager().beginTransaction().replace(R.id.layout_settings, settingsFragment).commitAllowingStateLoss();
								ClockFragment clockFragment=new ClockFragment();
								getSupportFragmentManager().beginTransaction().replace(R.id.layout_clock, clockFragment).commitAllowingStateLoss();
								// The map goes in only in a non-portrait orientation while the run
								// state is not NONE. For example, in portrait with an active run,
								// layout_map still gets a dummy.
								if (HomeActivity.this.getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT && RunStateHelper.getRunState(HomeActivity.this.getApplicationContext())!=RunState.State.NONE) {
									MapFragment mapFragment =  MapFragment.newInstance(runId, 1);
									getSupportFragmentManager().beginTransaction().replace(R.id.layout_map, mapFragment).commitAllowingStateLoss();
								} else {
									df= new DummyFragment();
									getSupportFragmentManager().beginTransaction().replace(R.id.layout_map, df).commitAllowingStateLoss();
								}
							} catch (IllegalStateException e) {
								// Returning here skips the banner step.
								return;
							} catch (Exception e) {
								Log.e("error", "Fehler", e);
								Intent intent = new Intent(HomeActivity.this,HomeActivity.class);
								startActivity(intent);
								finish();
								return;
							}
						}
						// No banner unless this is the home place, or the state is SHOW without
						// the full version. Examples: home place with the full version gets a
						// banner; not home place, SHOW and no full version gets one; not home
						// place with HIDE returns and leaves showBanner false.
						if (!Helper.isHomeplace(HomeActivity.this) &&
								(banner.getBannerState()!=Banner.BannerState.SHOW || Helper.isFullVersion(HomeActivity.this))
								) {
							return;
						} else {
							showBanner=true;
							BannerFragment bannerFragment = new BannerFragment();
							try {
								getSupportFragmentManager().beginTransaction().replace(R.id.layout_ads, bannerFragment).commitAllowingStateLoss();
							} catch (IllegalStateException e) {
								
							} catch (Exception e) {
								Log.e("error", "Fehler", e);
								Intent intent = new Intent(HomeActivity.this,HomeActivity.class);
								startActivity(intent);
								finish();								
							}
						}
						break;
					// Collapses and clears the search, hides the keyboard, then builds the radio
					// layout. newstart defaults to true when the message has no such entry.
					case PLAY_RADIO:
						// Initial verbinden
						if (searchMenuItem!=null) {
							searchMenuItem.collapseActionView();
						}
						if (searchText!=null) {
							searchText.setText("");
						}
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow( HomeActivity.this.getWindow().getDecorView().getWindowToken(), 0);
						}
						
						try {
							DummyFragment dfRadio=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_map, dfRadio).commitAllowingStateLoss();
							dfRadio=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_head, dfRadio).commitAllowingStateLoss();
							RadioPlayerFragment radioPlayerFragment = RadioPlayerFragment.newInstance(msg.getData().getBoolean("newstart", true));
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_player, radioPlayerFragment).commitAllowingStateLoss();
							StationFragment stationFragment=new StationFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_stations, stationFragment).commitAllowingStateLoss();
							SettingsFragment settingsFragment=new SettingsFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_settings, settingsFragment).commitAllowingStateLoss();
							ClockFragment clockFragment=new ClockFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_clock, clockFragment).commitAllowingStateLoss();
							// Unlike SHOW_HOME, being the home place does not force the banner
							// here. When none is placed, layout_ads keeps whatever fragment it
							// held.
							if (banner.getBannerState()==Banner.BannerState.SHOW && !Helper.isFullVersion(HomeActivity.this)) {
								showBanner=true;
								BannerFragment bannerFragment=new BannerFragment();
								getSupportFragmentManager().beginTransaction().replace(R.id.layout_ads, bannerFragment).commitAllowingStateLoss();
							}
						} catch (IllegalStateException e) {
							return;
						} catch (Exception e) {
							Log.e("error", "Fehler", e);
							Intent intent = new Intent(HomeActivity.this,HomeActivity.class);
							startActivity(intent);
							finish();
						}
						break;
					// Same as PLAY_RADIO but with MediaPlayerFragment in layout_player.
					case PLAY_MEDIA:
						// Initial verbinden
						if (searchMenuItem!=null) {
							searchMenuItem.collapseActionView();
						}
						if (searchText!=null) {
							searchText.setText("");
						}
						InputMethodManager immMedia = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						if (immMedia != null) {
							immMedia.hideSoftInputFromWindow( HomeActivity.this.getWindow().getDecorView().getWindowToken(), 0);
						}
						
						try {
							DummyFragment dfRadio=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_map, dfRadio).commitAllowingStateLoss();
							dfRadio=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_head, dfRadio).commitAllowingStateLoss();
							MediaPlayerFragment mediaPlayerFragment = MediaPlayerFragment.newInstance(msg.getData().getBoolean("newstart", true));
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_player, mediaPlayerFragment).commitAllowingStateLoss();
							StationFragment stationFragment=new StationFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_stations, stationFragment).commitAllowingStateLoss();
							SettingsFragment settingsFragment=new SettingsFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_settings, settingsFragment).commitAllowingStateLoss();
							ClockFragment clockFragment=new ClockFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_clock, clockFragment).commitAllowingStateLoss();
							if (banner.getBannerState()==Banner.BannerState.SHOW && !Helper.isFullVersion(HomeActivity.this)) {
								showBanner=true;
								BannerFragment bannerFragment=new BannerFragment();
								getSupportFragmentManager().beginTransaction().replace(R.id.layout_ads, bannerFragment).commitAllowingStateLoss();
							}
						} catch (IllegalStateException e) {
							return;
						} catch (Exception e) {
							Log.e("error", "Fehler", e);
							Intent intent = new Intent(HomeActivity.this,HomeActivity.class);
							startActivity(intent);
							finish();
						}
						break;
					// filter is null for the empty message sent after an empty search and "" for
					// the message sent when the search expands. showall defaults to false.
					case SHOW_RADIOLIST:
						try {
							DummyFragment df= new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_map, df).commitAllowingStateLoss();
							df= new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_head, df).commitAllowingStateLoss();
							df=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_player, df).commitAllowingStateLoss();
							df=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_settings, df).commitAllowingStateLoss();
							df=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_ads, df).commitAllowingStateLoss();
							df=new DummyFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_clock, df).commitAllowingStateLoss();
							String filter=msg.getData().getString("filter");
							boolean isAll=msg.getData().getBoolean("showall",false);
							searchFragment= SearchListFragment.newInstance(filter, "", false, isAll);
							getSupportFragmentManager().beginTransaction().replace(R.id.layout_head, searchFragment).commitAllowingStateLoss();
							// Clearing and then requesting focus moves focus back onto the search
							// box after the list is replaced.
							searchText.clearFocus();
							searchText.requestFocus();
							if (!isAll) {
								// Unless all entries are listed, the keyboard is hidden and then
								// shown implicitly after 100 ms on the search box's queue.
								searchText.postDelayed(new Runnable() {
									public void run() {
										InputMethodManager imm = (InputMethodManager)HomeActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
										imm.showSoftInput(searchText,InputMethodManager.SHOW_IMPLICIT);
									}
								}, 100);
							}
						} catch (IllegalStateException e) {
							return;
						} catch (Exception e) {
							Log.e("error", "Fehler", e);
							Intent intent = new Intent(HomeActivity.this,HomeActivity.class);
							startActivity(intent);
							finish();
						}
						break;
					default:
							// RadioMessage values without a case here go to the base Handler.
							super.handleMessage(msg);
					}				
				}
				
			} catch (IllegalStateException e) {
				
			} catch (Exception e) {
				// Outer catch for failures outside the inner try blocks, such as the token branch,
				// using the same relaunch.
				Log.e("error", "Fehler", e);
				Intent i = new Intent(HomeActivity.this, HomeActivity.class);
				startActivity(i);
				finish();
			}
		}
	};	
	
	/**
	 * Gives other code access to the screen handler so it can post RadioMessage ordinals or act as
	 * a sync callback.
	 */
	public Handler getHandler() {
		return activityHandler;
	}
	
	/**
	 * Registers the handler that receives live search filters. Until this is called, autocomplete
	 * input is dropped.
	 */
	public void setListHandler(Handler listHandler) {
		this.listHandler=listHandler;
	}
	
	/**
	 * Registering a layout enables banner click counting in dispatchTouchEvent whenever showBanner
	 * is true.
	 */
	public void setBannerlayout(LinearLayout bannerlayout) {
		this.bannerlayout = bannerlayout;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Creates menu ids 1 to 10. Id 1 is the collapsible search field, id 4 is the overflow
		// submenu holding ids 5 to 10, and onOptionsItemSelected switches on these ids.
		setTheme(R.style.Theme_Sherlock);		
		Texte t = ObvizoPreferences.getInstance(getApplicationContext()).getTexte();
    	getSupportActionBar().setTitle("Simple Run");
    	// Men\u00fc in der Action Bar erzeugen
    	MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "");
    	item.setIcon(R.drawable.ic_search)
        	.setActionView(R.layout.collapsible_edittext)
        	.setShowAsAction(
        			MenuItem.SHOW_AS_ACTION_ALWAYS |
        			MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    	
    	MenuItem mediaItem = menu.add(Menu.NONE, 2, Menu.NONE, "");
    	mediaItem.setIcon(R.drawable.media_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
    	MenuItem homeItem = menu.add(Menu.NONE, 3, Menu.NONE, "");
    	homeItem.setIcon(R.drawable.home_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	SubMenu subMenu=menu.addSubMenu(Menu.NONE, 4, Menu.NONE, "");
    	subMenu.getItem().setIcon(R.drawable.ic_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	subMenu.add(Menu.NONE, 5, Menu.NONE, t.get(T.PREFERENCES));
    	subMenu.add(Menu.NONE, 6, Menu.NONE, t.get(T.TRACKS_AROUND));
    	subMenu.add(Menu.NONE, 7, Menu.NONE, t.get(T.MY_TRACKS));
    	subMenu.add(Menu.NONE, 8, Menu.NONE, "Quick-Sync");
    	subMenu.add(Menu.NONE, 9, Menu.NONE, t.get(T.SYNCHRONIZE));
    	subMenu.add(Menu.NONE, 10, Menu.NONE, "Radio "+t.get(T.HELP));
    	
    	// Index 0 is the search item only because it was added first; reordering the adds would
    	// break this.
    	searchMenuItem=menu.getItem(0);
    	
    	// searchText is assigned here, so handler messages processed before the menu exists see it
    	// as null.
    	searchText = (AutoCompleteTextView)searchMenuItem.getActionView().findViewById(R.id.editSearch);
    	searchText.setHint(pref.getText(T.HINT_MEDIA_SEARCHTEXT));
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               	Helper.trace(HomeActivity.this, "on editor action");
                // Only the search action is handled. Returning false leaves the event unconsumed.
                if (actionId==EditorInfo.IME_ACTION_SEARCH) {
    				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    				if (imm != null) {
    					imm.hideSoftInputFromWindow( HomeActivity.this.getWindow().getDecorView().getWindowToken(), 0);
    				}
                	// Non-empty text goes to listHandler as a filter. Empty text asks this
                	// activity's handler to rebuild the list with no filter.
                	if (searchText.getEditableText().toString()!=null && searchText.getEditableText().toString().length()>0) {
                    	Message msg = new Message();
                        Bundle b=new Bundle();
                        b.putString("filter",searchText.getEditableText().toString());
                        msg.setData(b);
                        msg.what=RadioMessage.SHOW_RADIOLIST.ordinal();
                        listHandler.sendMessage(msg);                		
                	} else {
                		activityHandler.sendEmptyMessage(RadioMessage.SHOW_RADIOLIST.ordinal());
                	}
                    searchMenuItem.collapseActionView();
                }
                return false;
            }
		});
		final AutoCompleteAdapter completeAdapter = new AutoCompleteAdapter( this);
		completeAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			
			// Never returns a cursor; the query only forwards the typed text to listHandler as a
			// filter. Dots and exclamation marks are removed: "a.b!c" becomes "a!b!c" and then
			// "abc". A null constraint forwards nothing.
			public Cursor runQuery(CharSequence constraint) {
				if (constraint==null) {
					return null;
				}
                Helper.trace(HomeActivity.this, "on autocomplete adapter: "+constraint);
            	Message msg = new Message();
                Bundle b=new Bundle();
                b.putString("filter",String.valueOf(constraint).replace('.','!').replaceAll("!",""));
                msg.setData(b);
                msg.what=RadioMessage.SHOW_RADIOLIST.ordinal();
                if (listHandler!=null) {
                    listHandler.sendMessage(msg);
                }
                
				return null;
			}
		});
        searchText.setAdapter(completeAdapter);  	
    	searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Posted to the search box's queue so the empty-filter list is requested after the
				// expand is processed. Returning true lets the expand proceed.
				searchText.post(new Runnable() {
					
					public void run() {
						Helper.trace(getApplicationContext(), "search onclick");
						Message msg = new Message();
				        Bundle b=new Bundle();
				        b.putString("filter","");
				        msg.setData(b);
				        msg.what=RadioMessage.SHOW_RADIOLIST.ordinal();
		                activityHandler.sendMessage(msg);
					}
				});
				return true;
			}
			
			// Returning true allows the collapse with no extra work.
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
		});
    	
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
           // Returns true for ids 2, 3 and 5 to 10. Id 1, id 4 and unknown ids return false.
           boolean handled = false;
           switch (item.getItemId()) {
           case 2:
        	   // Opens the media list without a mediaurl.
        	   activityHandler.sendEmptyMessage(RadioMessage.SHOW_MEDIALIST.ordinal());;
        	   handled = true;
               break;
          case 3:
        	   // The keyboard is hidden before SHOW_HOME rebuilds the screen.
        	   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	   if (imm != null) {
        		   imm.hideSoftInputFromWindow( HomeActivity.this.getWindow().getDecorView().getWindowToken(), 0);
        	   }
        	   activityHandler.sendEmptyMessage(RadioMessage.SHOW_HOME.ordinal());
               handled = true;
               break;
          case 5:
    		   startActivity(new Intent(this, OverviewSub.class));
    		   handled=true;
    		   break;
          case 6:
   	           startActivity(new Intent(this, PublicRunsActivity.class));
   	           handled=true;
   	           break;
          case 7:
			   startActivity(new Intent(this, MyRunsActivity.class));
			   handled=true;
			   break;
          case 8:
        	   // Neuen Token anlegen
        	   token=new Token();
        	   SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        	   token.setName("Simple Run: "+df.format(Calendar.getInstance().getTime()));
        	   // Letzten Lauf der letzten 12 Stunden als Startzeit
        	   Calendar cStart = Calendar.getInstance();
        	   RunEntryDbAdapter runEntryAdapter = RunEntryDbAdapter.getInstance(this);
        	   List<Run> runlist = runEntryAdapter.getRunList();
        	   // The first entry of getRunList is taken as the last run. Its create date becomes
        	   // the start only if it lies within the past 12 hours. At 14:00 a run from 09:30
        	   // gives start 09:30, while one from 01:00 leaves the start at 14:00.
        	   if (runlist.size()>0) {
        		   Run lastRun = runlist.get(0);
        		   Date lastRunDate = lastRun.getCreateDate();
        		   Calendar compareDate=Calendar.getInstance();
        		   compareDate.add(Calendar.HOUR_OF_DAY, -12);
        		   if (lastRunDate.after(compareDate.getTime())) {
        			   cStart.setTime(lastRunDate);
        		   }
        	   }
        	   // The run adapter is closed once the list has been read.
        	   runEntryAdapter.close();
        	   
        	   token.setStartDate(cStart.getTime());
        	   // Endzeit ist 6h
        	   Calendar cEnd = Calendar.getInstance();
        	   // The max date is six hours from now whatever the start is; at 14:00 it becomes
        	   // 20:00.
        	   cEnd.add(Calendar.HOUR, 6);
        	   token.setMaxDate(cEnd.getTime());
        	   TokenDbAdapter tokenDbAdapter = TokenDbAdapter.getInstance(this);
        	   // Persisted before the sync so that the reply branch can reload it by id.
        	   tokenDbAdapter.persistToken(token);
        	   Helper.setDialogTheme(this);		                	   
        	   // Indeterminate and not cancelable; it stays up until MESSAGE_TOKENSYNC dismisses
        	   // it.
        	   pd = ProgressDialog.show(this, pref.getText(T.MESSAGE_PLEASE_WAIT), pref.getText(T.MESSAGE_SYNC_SERVER), true, false);
        	   pref.resetTheme();
        	   // The sync is given activityHandler, so its reply arrives as MESSAGE_TOKENSYNC.
        	   TokenDbSync tokenSync = new TokenDbSync(this, true, activityHandler);
        	   tokenSync.performDbSync(JSONAction.TOKEN_DBSYNC);
        	   handled=true;
        	   break;
          case 9:
        	   startActivity(new Intent(this, TokenOverview.class));
        	   handled=true;
        	   break;
          case 10:
			   startActivity(new Intent(this, Help.class));
			   handled=true;
			   break;
           }
          return handled;      
    }    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads preferences first, because the handler and menu read pref.
		pref = ObvizoPreferences.getInstance(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTheme(R.style.Theme_Sherlock);
		setContentView(R.layout.fragment_main);
		Banner banner = pref.getBanner();
		
		// Checks run in order and the first match wins. Update, storage and banner-reactivation
		// each open another activity and finish; first run waits for InsertTask. Only the final
		// else shows content and starts syncs.
		if (pref.isUpdate()) {
			Intent i = new Intent(this, ObvizoUpdate.class);
			startActivity(i);
			finish();
		} else if (!pref.hasEnoughSpace()) {
			Intent i = new Intent(this, NotEnoughSpace.class);
			startActivity(i);
			finish();
		} else if (pref.isFirstRun()) {
			// Erst mal Sender initial updaten
			InsertTask insertTask = new InsertTask();
			// The task is executed before pd is assigned. onPostExecute runs on the main thread
			// only after onCreate returns, so pd is set by the time it is dismissed.
			insertTask.execute();
			Helper.setDialogTheme(HomeActivity.this);		                	   
		  	pd = ProgressDialog.show(this, pref.getText(T.MESSAGE_PLEASE_WAIT), pref.getText(T.MESSAGE_REFRESH_FM), true, false);
		  	pref.resetTheme();
		} else if (!Helper.isFullVersion(HomeActivity.this) &&
				(banner.getBannerState()==Banner.BannerState.SHOW_AGAIN ||
				(banner.getBannerState()==Banner.BannerState.INITIAL && !banner.isInitial())) 
				) {
			// Wieder Banner z\u00e4hlen ab 0
			banner.setBannerCounter(0);
			banner.setBannerState(Banner.BannerState.SHOW);
			pref.setBanner(banner);
			Intent i = new Intent(this, BannerBilling.class);
			startActivity(i);
			finish();
		} else {
			// A non-empty mediaurl extra opens the media list; otherwise the home screen is built.
			String mediaUrl = getIntent().getStringExtra("mediaurl");
			if (mediaUrl!=null && mediaUrl.length()>0) {
				Message msg = new Message();
	            Bundle b=new Bundle();
	            b.putString("mediaurl",mediaUrl);
	            msg.setData(b);
	            msg.what=RadioMessage.SHOW_MEDIALIST.ordinal();
	            activityHandler.sendMessage(msg);
			} else {
				activityHandler.sendEmptyMessage(RadioMessage.SHOW_HOME.ordinal());
			}
			// Google Play sync
			SyncGooglePlay googleSync = new SyncGooglePlay(this);
			googleSync.sync();
			// StationDbSync
			StationDbSync dbSync = new StationDbSync(getApplicationContext(), false);
			// Station sync is created with a false flag and no handler, so nothing reports back
			// here.
			dbSync.performDbSync();
			// The public-run sync is delayed by 1000 ms, so it is handled after the screen message
			// queued above.
			activityHandler.sendEmptyMessageDelayed(RadioMessage.PUBLICRUNSYNC.ordinal(), 1000);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		pref = ObvizoPreferences.getInstance(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTheme(R.style.Theme_Sherlock);
		setContentView(R.layout.fragment_main);
		activityHandler.sendEmptyMessage(RadioMessage.SHOW_HOME.ordinal());
	}
		
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (showBanner && bannerlayout!=null) {
			// Nur reagieren wenn der Click in der Werbezeile ist
			int[] intArray = new int[2];
			bannerlayout.getLocationInWindow(intArray);
			Rect r=new Rect(intArray[0], intArray[1], intArray[0]+bannerlayout.getWidth(), intArray[1]+bannerlayout.getHeight());
			if (r.contains(Math.round(ev.getRawX()), Math.round(ev.getRawY()))) {
				Banner banner = pref.getBanner();
				// A click counts only when the banner is activated and validClick accepts it. A
				// counted click stores its time, increments the counter, scrolls the
				// remaining-clicks text and notifies pref. Reaching the maximum stores the hide
				// time and sets HIDE.
				if (banner.isActivated()) {
					ScrollTextView view = (ScrollTextView)findViewById(R.id.textBanner);
					if (banner.validClick()) {
						// Banner ist aktiviert, also n\u00e4chsten Counter setzen
						banner.setLastBannerClick(Calendar.getInstance().getTimeInMillis());
						banner.incrBannerCounter();
						ScrollTextView textview = (ScrollTextView)findViewById(R.id.textBanner);
						textview.setText(banner.clicksLeftString(pref.getTexte().get(T.MESSAGE_BANNER_LEFT)));
						textview.startScroll();
						pref.bannerClicked();
						if (banner.maxCounterReached()) {
							// Banner ausblenden
							banner.setLastHideBanner(Calendar.getInstance().getTimeInMillis());
							banner.setBannerState(Banner.BannerState.HIDE);
						}
						// The banner is saved only after a counted click.
						pref.setBanner(banner);
					}
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	
	// nur beim ersten Start
	private class InsertTask extends AsyncTask {

        @Override
		protected Object doInBackground(Object... arg0) {
        	// Runs off the main thread and initializes the FM data from the stored home setting.
        	FmDbAdapter fmAdapter = FmDbAdapter.getInstance(HomeActivity.this.getApplicationContext());
        	fmAdapter.initObvizoFM(pref.getObvizoHome());
			return null;
		}

        @Override
		protected void onPostExecute(Object result) {
			// A failed dismiss is only logged. The Language screen then opens with firstrun true
			// and this activity finishes.
			try {
            	pd.dismiss();
				} catch (Exception e) {
					Log.e("error", "Fehler", e);
					
				}
			    Intent i = new Intent(HomeActivity.this, Language.class);
			    i.putExtra("firstrun", true);
			    startActivity(i);
			    HomeActivity.this.finish();
		}
    }
}
