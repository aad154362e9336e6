package com.dorlenex.tracker.run;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dorlenex.tracker.helper.Helper;

/**
 * Wakes the device and starts RunService through its action.
 */
public class RunServiceReceiver extends BroadcastReceiver{

	public void onReceive(Context context, Intent intent) {
		
		Helper.trace(context, "receiver start");
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "receive wakelock");
   
        // The service starts after onReceive returns, so the lock is held for 10 s and then
        // released by itself.
        wl.acquire(10000);

        Intent newIntent = new Intent().setPackage(context.getPackageName());
        newIntent.setAction("com.dorlenex.tracker.run.RUN_SERVICE");
        context.startService(newIntent);
  
	}

}
