/*
 * Shows a list of public runs. Each row shows the run's title, its straight-line distance from one
 * fixed location and its track length, and the selected run is drawn in a different colour.
 * Clicking a row posts a Message with what = 1 and a "runid" long to the Handler passed in. A
 * confirmed delete removes the run through PublicRunDbAdapter, posts the same message with runid 0
 * and then starts a PublicRunDbSync. The reference location is copied once in the constructor, so
 * the distances stay relative to that point for the whole life of the adapter.
 */
package com.dorlenex.tracker.publicrun.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.LastLocation;
import com.dorlenex.tracker.entities.SyncDB;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.publicrun.db.PublicRunDbAdapter;
import com.dorlenex.tracker.publicrun.db.PublicRunDbSync;
import com.dorlenex.tracker.publicrun.entities.PublicRun;

import java.util.List;

public class PublicRunListAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	private List<PublicRun> runList;
	/**
	 * Set only by getItem; row building reads its own local of the same name instead.
	 */
	private PublicRun run;
	private Location location;
	private Texte t;
	private Handler handler;
	/**
	 * Database id of the run to highlight; 0 means the first row is highlighted instead.
	 */
	private long runId;
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Swaps the backing list without redrawing, so callers must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setEntryList(List<PublicRun> runList) {
		this.runList = runList;
		
	}
	
	public PublicRunListAdapter(Context context, List<PublicRun> runList, Handler handler,long runId,LastLocation lastLocation) {
		mContext = context;
		this.runList = runList;
		this.handler = handler;
		this.runId = runId;
		this.t = ObvizoPreferences.getInstance(mContext).getTexte();
		// Only latitude and longitude are copied, so that Location.distanceTo can be used against
		// each row's coordinates.
		Location location = new Location("");
		location.setLatitude(lastLocation.getLatitude());
		location.setLongitude(lastLocation.getLongitude());
		this.location = location;
	}
	
	
	@Override
	public int getCount() {
		return runList.size();
	}

	
	@Override
	public PublicRun getItem(int position) {
		run = runList.get(position);
		return run;
	}

	
	@Override
	public long getItemId(int position) {
		// The row position is used as the id, not the run's database id.
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return createViewFromResource(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent);
	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A fresh row is inflated on every call and convertView is not used, so the tag and
		// listeners below are always attached to a new view.
		RelativeLayout layout =  (RelativeLayout)inflater.inflate(R.layout.row_runlist, parent, false);
		TextView text1 = (TextView)layout.findViewById(R.id.text1);
		PublicRun run = runList.get(position);
		Location loc = new Location("");
		loc.setLatitude(run.getLatitude());
		loc.setLongitude(run.getLongitude());
		// distanceTo gives metres, and the next lines format kilometres with two decimals: 1534.2
		// m becomes 1.5342 and then "1.53 km".
		float distance = loc.distanceTo(this.location);
		java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");
		String distanceAsString = new StringBuilder(df.format(distance/1000.0)).append(" km").toString(); 
		
		// The pieces are joined as HTML so that Html.fromHtml renders the title in bold and puts
		// each value on its own line; the labels come from the translated Texte.
		String textString = "<b>" + run.getTitle() + "</b>" + "<br/>" + t.get(T.DISTANCE) + ": " +  distanceAsString + " <br/>" + t.get(T.TRACK_LENGTH) + ": " + run.getDistanceAsString();
		Spanned text = Html.fromHtml(textString);
		text1.setText(text);
		// Blue when this run is the selected one, or when nothing is selected (runId 0) and this
		// is the first row; every other row is grey.
		if (run.getId()==runId || (position==0&&runId==0)) {
			text1.setTextColor(mContext.getResources().getColor(R.color.solid_blue));
		}
		else {
			text1.setTextColor(mContext.getResources().getColor(R.color.solid_grey));
		}
		ImageView buttonDelete = (ImageView)layout.findViewById(R.id.buttonDelete);
		// The delete button stays visible only for runs in LOCAL, LOCAL_UPDATED or DBSYNCHRONIZED
		// state; runs in any other state lose it.
		if (!(run.getSyncState()==SyncDB.SyncState.LOCAL||run.getSyncState()==SyncDB.SyncState.LOCAL_UPDATED||run.getSyncState()==SyncDB.SyncState.DBSYNCHRONIZED)) {
			buttonDelete.setVisibility(View.GONE);
		}
		// The run travels on the view's tag, so the click listener reads the run from the clicked
		// view rather than from a captured position.
		buttonDelete.setTag(run);
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final PublicRun run = (PublicRun)v.getTag();
				final ObvizoPreferences pref = ObvizoPreferences.getInstance(mContext);
				// The dialog theme is applied before building, and resetTheme runs right after
				// show(), which returns without waiting for the user's choice.
				Helper.setDialogTheme(mContext);
				new AlertDialog.Builder(mContext)
		        .setIcon(R.drawable.alert_dialog_icon)
		        .setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))
		        .setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		        		PublicRunDbAdapter db = new PublicRunDbAdapter();
		        		db.open(mContext);
		        		// The run is reloaded from the database, so deletePublicRun decides
		        		// between hard delete and LOCAL_DELETED using the stored sync state.
		        		PublicRun tmpRun = db.getPublicRunWithEntries(run.getId());
		        		db.deletePublicRun(tmpRun);
		        		db.close();
		        		Message msg = new Message();
		        		Bundle data = new Bundle();
		        		// Runid 0 goes out with the same what value as a row click once the row is
		        		// gone.
		        		data.putLong("runid", 0);
		        		msg.setData(data);
		        		msg.what = 1;
		        		handler.sendMessage(msg);
		        		// Sync is started only after the delete has been written and the handler
		        		// has been notified.
		        		PublicRunDbSync runDbSync = new PublicRunDbSync(mContext, true);
		        		runDbSync.performDbSync();

		            }
		        })
		        .setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .show();
				pref.resetTheme();
								
			}
			
		});
		layout.setTag(run);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PublicRun run = (PublicRun)v.getTag();
				Message msg = new Message();
        		Bundle data = new Bundle();
        		// Posts the clicked run's database id with what = 1.
        		data.putLong("runid", run.getId());
        		msg.setData(data);
        		msg.what = 1;
        		handler.sendMessage(msg);
			}
			
		});
		return layout;
	}

	@Override
	public Filter getFilter() {
		return null;
	}

}
