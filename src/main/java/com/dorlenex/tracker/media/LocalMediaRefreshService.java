package com.dorlenex.tracker.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.media.db.MediaDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

/**
 * Started service that rebuilds local media data on a low-priority worker thread and shows a
 * status-bar notification. A bound startRefresh call refreshes the local media and then stops it.
 */
public class LocalMediaRefreshService extends Service {

	int mValue = 0;
	/**
	 * Must stay equal to the id cancelled in onDestroy, otherwise the notification is never
	 * removed.
	 */
	private int NOTIFY_ID = R.string.remote_service_started;
	NotificationManager mNM;
	private String configPath;
	
    @Override
    public void onStart(Intent in, int startId) {
        super.onStart(in, startId);

        // null when the starting intent carries no configpath extra.
        configPath = in.getStringExtra("configpath");
        
        //now is the time to refresh the folders
		Runnable r = new Runnable()
		{
			public void run()
			{
		        // Lowest priority, so the refresh competes as little as possible with other
		        // threads.
		        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		        
				refresh();
				// The service stops once the refresh is done; onDestroy then cancels the
				// notification posted below.
				stopSelf();
			}
		};
		Thread thread = new Thread(r);
		thread.start();
        
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Display a notification about us starting.  We put an icon in the
        // status bar.
        showNotification();
    }
	
	@Override
	public void onCreate() {
        // onCreate and each onStart post the notification under the same NOTIFY_ID, so it is
        // replaced rather than duplicated.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Display a notification about us starting.  We put an icon in the
        // status bar.
        showNotification();
	}
	
	@Override
	public void onDestroy() {

		// Cancel the persistent notification.
        mNM.cancel(R.string.remote_service_started);

        // Tell the user we stopped.
        Toast.makeText(this, R.string.remote_service_stopped, Toast.LENGTH_SHORT).show();
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every client that binds receives this same stub instance.
		return mBinder;
	}

	private static final int REPORT_MSG = 1;

	/**
	 * Implementation of the ILocalMediaRefreshService. A refresh request
	 * refreshes the local media, then stops the service.
	 */
	private final ILocalMediaRefreshService.Stub mBinder = new ILocalMediaRefreshService.Stub() {
		public void startRefresh(String configPath) {
			// A client in this process calls here on its main thread, so the refresh runs on a
			// worker.
			new Thread() {
				public void run() {
					refresh();
					// Now we are ready
					stopSelf();
				}
			}.start();
		}

	};

	
	/** Rescans every local media folder into the media tables. */
	private void refresh() {
		MediaDbAdapter.getInstance(getApplicationContext()).updateAllLocalMedia(ObvizoPreferences.getInstance(getApplicationContext()).getTexte(), getContentResolver());
	}

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.playbackstart, "Obvizo",
                System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LocalMediaRefreshActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, "Obvizo Media Player", "Refresh Local Media ... ", contentIntent);

        // Send the notification.
        // We use a string id because it is a unique number.  We use it later to cancel.
        mNM.notify(NOTIFY_ID, notification);
    }
    
}
