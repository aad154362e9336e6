package com.dorlenex.tracker.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

/**
 * Shows the local media refresh screen and lets the user stop the refresh
 * service.
 */
public class LocalMediaRefreshActivity extends Activity {
	private static final int START_ACTIVITY = 1;
	private ObvizoPreferences pref;
	private FolderDbAdapter dbAdapter;
	private Cursor folderCursor;

	private ILocalMediaRefreshService mService = null;
	private Intent service;
	/**
	 * The refresh request is sent only once the binding reports a connection, because mService is
	 * unusable before then.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service interface and start the refresh
			mService = ILocalMediaRefreshService.Stub.asInterface(service);
			try {
				// pref must already be set here; onCreate assigns it. A RemoteException is only
				// printed, so a failed call gives the user no message.
				mService.startRefresh(pref.getConfigPath());
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// Cleared so nothing calls a binder whose process has gone away.
			mService = null;
		}
	};

	/**
	 * Creates the activity and all GUI elements.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.local_media_refresh_service);
		
		pref.getTexte();
		bindService(new Intent(this, LocalMediaRefreshService.class), mConnection, Context.BIND_AUTO_CREATE);
		ImageButton buttonStop = (ImageButton) findViewById(R.id.button_stop);
		buttonStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				service = new Intent(LocalMediaRefreshActivity.this, LocalMediaRefreshService.class);
				service.setAction("com.dorlenex.media.LOCAL_MEDIA_REFRESH_SERVICE");
				stopService(service);
				// A bound service stops only once its clients have unbound.
				try {
					unbindService(mConnection);
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stop may have unbound already.
		try {
			unbindService(mConnection);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionHelper.createOptionMenu(this, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	ActionHelper.startMenuActivity(this, item.getItemId());
    	return true;
    }

	private View.OnClickListener mBindListener = new View.OnClickListener() {
		public void onClick(View v) {
			bindService(new Intent(IPlayerService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
		}
	};
}
