/*
 * Lists radio stations from FmDbAdapter, either a search result chosen by the "searchtype" and
 * "filter" intent extras or, when "isrecommended" is true, a related list. A tap puts the
 * station's URL into the current radio playlist; a long press opens a dialog offering the
 * station's details, homepage or program page. fillList loads stationList and installs the
 * adapter, and it runs again when FMDetail returns, so the shown list and stationList keep the
 * order the click handlers index by position.
 */
package com.dorlenex.tracker.fm;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.crypt.Crypt;
import com.dorlenex.tracker.fm.adapter.FMListAdapter;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.IInternetRadioService;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;

import java.util.ArrayList;
import java.util.List;

public class FMList extends ListActivity {

	/**
	 * Request code for FMDetail; onActivityResult reloads the list for any request without
	 * checking it.
	 */
	private static final int START_ACTIVITY = 1;
	/**
	 * Set by fillList to the same list the adapter shows; onListItemClick indexes it by the tapped
	 * position.
	 */
	private  List<FMStation> stationList;
	private Intent service;
	private ObvizoPreferences pref;
	private String filter = "";
	private String searchType = "";
	private FmDbAdapter dbAdapter;
	private IInternetRadioService mService = null;
	/**
	 * Homepage and program URL of the long-pressed station, kept so the dialog's listener can open
	 * them after the dialog is shown.
	 */
	private String home;
	private String program;
	private ArrayList<String> selectedUrlList;
	private boolean isRecommended = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.list_gallery);
		
		Intent i = getIntent();
		// When isrecommended is false, "searchtype" must name a SearchType constant, because
		// fillList and the long-press path pass it to SearchType.valueOf.
		filter = i.getStringExtra("filter");
		searchType = i.getStringExtra("searchtype");
		isRecommended = i.getBooleanExtra("isrecommended", false);
		
		
		Gallery gallery = (Gallery)findViewById(R.id.gallery_footer);
		MenuHelper menuhelper = new MenuHelper(this,MenuHelper.EntryType.LASTRADIO);
		menuhelper.initGallery(gallery, MenuHelper.MenuEntries.PLAYLIST);
		
		
		// fillList must follow the reads of the extras above, because it uses isRecommended,
		// searchType and filter.
		fillList();
		
		
		getListView().setTextFilterEnabled(true);

		ListView lv = getListView();
		  lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		         public boolean onItemLongClick(AdapterView<?> av, View v, 
		                 int pos, long id) {
		           onLongListItemClick(v,pos,id);
		             // Return true to consume the long click event (marking it
		             // handled), or false to allow the list's onItemClick behavior 
		             // to also handle the event.
		             return true;
		         }
		     });
				
	}
	
	 /**
	  * Runs the search query again (recommended mode: the shown list) and takes the entry at
	  * position, so the position is only meaningful against that query's order.
	  */
	 protected void onLongListItemClick(View v, int position, long id) {
	 

			// A new single-element list on each long press, so FMDetail receives only this
			// station's URL.
			this.selectedUrlList = new ArrayList<String>();
			// Crypt is initialized on every long press, before any station URL is read.
			Crypt crypt = Crypt.getInstance();
			crypt.init();
			dbAdapter = FmDbAdapter.getInstance(this);
			dbAdapter.initObvizoFM(pref.getObvizoHome());
			List<FMStation> stationList = isRecommended ? this.stationList : dbAdapter.getFMStationList(MediaDbAdapter.SearchType.valueOf(searchType), filter);
			FMStation station = stationList.get(position);
			
			// Recommended stations use getUrl and searched ones use getDecrUrl; onListItemClick
			// makes the same choice.
			selectedUrlList.add(isRecommended ? station.getUrl() : station.getDecrUrl());

			this.home = station.getHome();
			this.program = station.getProgram();	 
			
			ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
			
			
			// The dialog's which index follows this order: 0 Details, 1 Home, 2 Program.
			menuList.add(new MenuListEntry(R.drawable.blank_line,"Details"));
			menuList.add(new MenuListEntry(R.drawable.blank_line,"Home"));
			menuList.add(new MenuListEntry(R.drawable.blank_line,"Program"));
			
			MenuListAdapter menuAdapter = new MenuListAdapter(this, menuList,true);

			new AlertDialog.Builder(this).setTitle(pref.getText(T.ACTION)).setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
							            	 
							                public void onClick(DialogInterface dialog, int which) {

							            	 switch (which) {
							            	 	case 0:
							            	 		try {
							            	 			Intent i = new Intent(FMList.this,FMDetail.class);
							            	 			i.putExtra("mediaurls", selectedUrlList);			            							            	 												
							            	 			// Started for a result, so onActivityResult reloads
							            	 			// the list when FMDetail closes.
							            	 			startActivityForResult(i, START_ACTIVITY);
							            	 		} catch (Exception e){
							            	 				Log.e("error", "Fehler", e);
							            	 		}
							            	 		break;
							            	 		
							            	 	case 1:
							            	 		try {
							            	 			// Any exception, such as no app to handle the URI,
							            	 			// is logged and the dialog simply closes.
							            	 			Intent i = new Intent(Intent.ACTION_VIEW);
							            	 			i.setData(Uri.parse(home));							            
							            	 			startActivity(i);
							            	 		} catch (Exception e){
							            	 				Log.e("error", "Fehler", e);
							            	 		}							            	 		
							            	 		break;
							            	 						            	 		
							            	 	case 2:
							            	 		try {
							            	 			Intent i = new Intent(Intent.ACTION_VIEW);
							            	 			i.setData(Uri.parse(program));							            
							            	 			startActivity(i);
							            	 		} catch (Exception e){
							            	 				Log.e("error", "Fehler", e);
							            	 		}							            	 			
							            	 		break;	
							            	
							            	 	}  		            		
							                }
							            }).show();			 
			 
			 
	 }	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
			
		// A local list, separate from the field the long press fills; it holds only the tapped
		// station's URL.
		ArrayList<String> selectedUrlList = new ArrayList<String>();
		
		Crypt crypt = Crypt.getInstance();
		crypt.init();
		
		FMStation station = stationList.get(position);
		
		selectedUrlList.add(isRecommended ? station.getUrl() : station.getDecrUrl());
				
		PlaylistDbAdapter adapter = PlaylistDbAdapter.getInstance(this);
		
		// The one-URL list becomes the current RADIO playlist, starting at index 0.
		adapter.insertCurrentPlaylist(PlaylistDbAdapter.CurrentPlaylistType.RADIO, selectedUrlList, 0);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);		
		
		// Reloads from the database whatever the request or result code.
		fillList();
		}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu building and handling are delegated to ActionHelper, and every selection is
		// reported handled.
		ActionHelper.createOptionMenu(this, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		ActionHelper.startMenuActivity(this,item.getItemId());
		return true;
	}
	private void fillList() {
		dbAdapter = FmDbAdapter.getInstance(this);
		dbAdapter.initObvizoFM(pref.getObvizoHome());
		// In recommended mode the list fetched with true is installed first and then replaced:
		// stationList is fetched again with false, and the adapter built below shows that list, so
		// taps and long presses index the false variant.
		if (isRecommended){
			stationList = dbAdapter.getFMStationListRelatedLast(pref.getObvizoHome(),true);			
			FMListAdapter adapter = new FMListAdapter(this, stationList, getLayoutInflater());
			setListAdapter(adapter);
			stationList = dbAdapter.getFMStationListRelatedLast(pref.getObvizoHome(),false);
			
		} else {
			// valueOf throws if searchType is null or names no SearchType constant.
			stationList = dbAdapter.getFMStationList(MediaDbAdapter.SearchType.valueOf(searchType), filter);
		}				
		FMListAdapter adapter = new FMListAdapter(this, stationList, getLayoutInflater());
		setListAdapter(adapter);		
	}
}
