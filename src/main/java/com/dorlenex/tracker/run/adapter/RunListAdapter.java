/*
 * Fills a list or spinner with runs, showing each run's creation date and colouring blue the run
 * whose id matches the stored selection. Closed and drop-down rows are built the same way. Tapping
 * a row sends the handler a message with what 1 and the run's id under "runid". The delete icon
 * asks for confirmation, deletes the run through the database adapter, then sends the same message
 * with id 0.
 */
package com.dorlenex.tracker.run.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.entities.Run;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter to fill the spinner with "Run" execution entries
 */
public class RunListAdapter extends BaseAdapter implements Filterable
{
	private Context mContext;
	private List<Run> runList;
	/**
	 * Receives selection and deletion messages on its own thread.
	 */
	private Handler handler;
	/**
	 * Selected run id; 0 means nothing is selected, which highlights the first row instead.
	 */
	private long runId;
	private Run run;

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
	
	/**
	 * Only swaps the reference; rows refresh once notifyDataSetChanged is called afterwards.
	 */
	public void setEntryList(List<Run> runList )
	{
		this.runList = runList;
	}
	
	public RunListAdapter( Context context, List<Run> runList, Handler h, long runId)
	{
		mContext = context;
		this.runList = runList;
		handler = h;
		this.runId = runId;
	}
	
	@Override
	public int getCount()
	{
		// The list must be non-null here, since size() is called on it directly.
		return runList.size();
	}
	
	@Override
	public Filter getFilter()	{	return null; 	}

	
	@Override
	public Object getItem(int position)
	{
		run = runList.get(position);
		return run;
	}
	
	@Override
	public long getItemId(int position)
	{
		// The id is the row position, not the run's database id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent)
	{
		// A fresh row is inflated on every call and convertView is not reused; passing parent with
		// attachToRoot false keeps its layout params.
		RelativeLayout layout =  (RelativeLayout) LayoutInflater.from( mContext ).inflate(R.layout.row_runlist, parent, false);
		TextView text1 = (TextView) layout.findViewById( R.id.text1 );

		Run run = runList.get(position);
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		df.format(Calendar.getInstance().getTime());

		// Cleared first so a run without a create date shows an empty label.
		text1.setText("");
		if(run.getCreateDate()!=null )
		{	
			text1.setText( df.format( run.getCreateDate() ) ); 
		}
		// Highlight the selected run, or the first one when none is selected
		if( run.getRunId() == runId || (position==0 && runId==0) ){
			// With runId 0, row 0 is blue whatever its run id; with runId 5, only the run with id
			// 5 is blue.
			text1.setTextColor(mContext.getResources().getColor(R.color.solid_blue));
		}else {
			text1.setTextColor(mContext.getResources().getColor(R.color.solid_grey));
		}
		
		// Removing items
		ImageView buttonDelete = (ImageView) layout.findViewById( R.id.buttonDelete );
		// The run travels on the view's tag so the listener reads it back from the clicked view.
		buttonDelete.setTag( run );
		buttonDelete.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( final View view ) {
				final Run run = (Run) view.getTag();
				final ObvizoPreferences pref = ObvizoPreferences.getInstance( mContext );
				// The dialog theme is applied just for building this dialog and reset once it is
				// shown.
				Helper.setDialogTheme( mContext );
				new AlertDialog.Builder( mContext )
					.setIcon( R.drawable.alert_dialog_icon )
					.setTitle( pref.getText( T.QUESTION_ENTRY_REMOVED ) )
					.setPositiveButton( pref.getText( T.OK ), new DialogInterface.OnClickListener(){
						public void onClick( DialogInterface dialog, int whichButton ) {
							RunEntryDbAdapter db = RunEntryDbAdapter.getInstance( mContext );
							db.deleteRun( run );
							
							Message msg = new Message();
							Bundle data = new Bundle();
							// Id 0 after a deletion clears the selection, matching the rule that
							// then highlights the first row.
							data.putLong( "runid", 0 );
							msg.setData( data );
							msg.what = 1;
							handler.sendMessage( msg );
							
						}
					} )
					.setNegativeButton( pref.getText( T.CANCEL ), new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int whichButton ) {} } )
					.show();
				pref.resetTheme();
			} } );
		
		layout.setTag( run );
		layout.setOnClickListener( new View.OnClickListener(){
									@Override
									public void onClick( View view ) {
										// Reads the run stored on the row's tag.
										Run run = (Run) view.getTag();
										Message msg = new Message();
										Bundle data = new Bundle();
										data.putLong( "runid", run.getRunId() );
										msg.setData( data );
										msg.what = 1;
										handler.sendMessage( msg );
									} } );
		
		return layout;
	}
}
