package com.dorlenex.tracker.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.SimpleRadioApplication;
import com.dorlenex.tracker.amazon.AmazonObserver;
import com.dorlenex.tracker.billing.PlayerBilling;
import com.dorlenex.tracker.billing.PlayerBillingAmazon;
import com.dorlenex.tracker.entities.SimpleTrackerStatistik;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.entities.SyncPreference.Market;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.ui.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class Helper {

	public static int toInt(boolean inBool) {
		return inBool ? 1 : 0;
	}

	public static boolean toBoolean(int inInt) {
		return inInt == 1;
	}

	public static Spanned getBoldText(String text) {
		return Html.fromHtml("<b>"+text+"</b>");
	}
	
	public static void copyFile(File in, File out) throws IOException {
		FileChannel inChannel = new FileInputStream(in).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(out).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			throw e;
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	public static void copyFileList(List<File> fileList, File out) throws IOException {
		if(fileList==null || fileList.size()==0){
			return;
		}
		FileChannel outChannel = new FileOutputStream(out).getChannel();
		try {
			for(File in : fileList){
				FileChannel inChannel = new FileInputStream(in).getChannel();
				try {
					inChannel.transferTo(0, inChannel.size(), outChannel);
				}catch(IOException e){
					throw e;
				}catch(Exception e){
					Log.e("error", "Fehler", e);
				} finally {
					if (inChannel != null)
						inChannel.close();
				}
			}						
		}catch(IOException e) {
			throw e;
		}catch(Exception e) {
			Log.e("error", "Fehler", e);
		} finally {
			if (outChannel != null)
				outChannel.close();
		}
	}

	public static String getDate(){
		SimpleDateFormat df = new SimpleDateFormat("yyMMdd:HH.mm.ss.SSS");
		return df.format(Calendar.getInstance().getTime());
	}

	public static CutResult getCutResult(String cutString){
		String line1 = "";
		String line2 = "";
		int cutPosition = 0;
		int baseLength = 20;
		int maxLength = baseLength-1;
		try{
			String cutArray[] = cutString.replaceAll(" ", "_").split("_");
			if(cutString != null && cutString.length() > baseLength){
				String newString = "";
				String oldString = "";
				for(int j=0; j<cutArray.length; j++){
					newString += cutArray[j]+"_";
					if(newString.length() > baseLength){
						cutPosition = oldString.length();
					}else{
						oldString = newString;							
					}
				}
			}
			if(cutPosition > 0){
				line1 = cutString.substring(0, cutPosition);
				try{
					line2 = cutString.substring(cutPosition);
					if(line2.length() > baseLength){
						line2 = line2.substring(0, maxLength);
					}
				}catch(Exception e){
					line2 = "";
				}
			}else if(cutArray.length > 1){
				line1 = cutArray[0];
				for(int j=1; j<cutArray.length; j++){
					line2 += cutArray[j]+" ";
				}
				if(line2.length() > baseLength){
					line2 = line2.substring(0, maxLength);
				}
			}else{
				line1 = cutString;
				if(line1.length() > baseLength){
					line1 = line1.substring(0, maxLength);
				}
			}
		}catch(Exception e){
			line1 = "";
			line2 = "";
			Log.e("info", "fehler", e);
		}
		CutResult cutResult = new CutResult(line1, line2);
		return cutResult;
	}

	public static class CutResult {
		private String line1;
		private String line2;
		public CutResult(String line1, String line2) {
			this.line1=line1;
			this.line2=line2;
		}
		public String getLine1(){
			return line1;
		}
		public String getLine2(){
			return line2;
		}
	}

	public static String replaceFilename(String inString){
		char replaceArray[] = {'/','\n', '\r', '\t', '\u0000', '\f', '`', '?', '*', '\\','<', '>', '|', '\"', ':' };
		String filename = "";
		try{
			filename = inString;
			for(int i=0; i<replaceArray.length; i++){
				filename = filename.replace(replaceArray[i], '_');
			}
		}catch(Exception e){
			filename="";
		}
		return filename;
	}

	public static void showMessage(Context context,  String message){
		Toast toast = new Toast(context);    
		LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		View layout = layoutinflater.inflate(R.layout.toast_text,null,false);    
		TextView text = (TextView) layout.findViewById(R.id.text1);
		text.setText(message);
		toast.setView(layout);
		toast.show();
	}

	public static void setDialogTheme(Context context){
		context.setTheme(R.style.Theme_WhiteOnBlack); 

	}

	public static void showNotification(Context context) {
		NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.icon_transparent_48x48, "Simple Tracker",
				System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, HomeActivity.class), 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context, "Simple Tracker", "Playing... ", contentIntent);

		// Send the notification.
		// We use a string id because it is a unique number.  We use it later to cancel.
		mNM.notify(R.string.remote_service_started, notification);
	}

	public static void clearNotification(Context context) {
		NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancel the persistent notification.
		mNM.cancel(R.string.remote_service_started);
	}

	public static Intent getShoppingIntent(Context context){
		Intent i;
		if(isShoppingInstalled(context)){
			i = new Intent();
			i.setAction(Intent.ACTION_SEARCH);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setComponent(new ComponentName("com.shopping.light", "com.shopping.light.shopping.Search"));
		}else{
			i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=com.shopping.light"));
		}
		return i;
	}

	public static boolean isShoppingInstalled(Context context) {
		boolean isInstalled = false;
		PackageManager pm =  context.getPackageManager();
		new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.startsWith("com.shopping.light"))
				isInstalled=true;
		}
		return isInstalled;
	}

	public static Intent getCarfinderIntent(Context context){
		Intent i;
		if(isCarfinderInstalled(context)){
			i = new Intent();
			i.setAction(Intent.ACTION_SEARCH);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setComponent(new ComponentName("com.carfinder", "com.carfinder.light.main"));
		}else{
			i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=com.carfinder"));
		}
		return i;
	}

	public static boolean isCarfinderInstalled(Context context) {
		boolean isInstalled = false;
		PackageManager pm =  context.getPackageManager();
		new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.startsWith("com.carfinder"))
				isInstalled=true;
		}
		return isInstalled;
	}


	public static Intent getSimpleRadioIntent(Context context){
		Intent i;
		if(isSimpleRadioInstalled(context)){
			i = new Intent();
			i.setAction(Intent.ACTION_SEARCH);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setComponent(new ComponentName("com.dorlenex.player", "com.dorlenex.player.ui.HomeActivity"));
		}else{
			i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=com.dorlenex.player"));
		}
		return i;
	}

	public static boolean isSimpleRadioInstalled(Context context) {
		boolean isInstalled = false;
		PackageManager pm =  context.getPackageManager();
		new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.startsWith("com.dorlenex.player"))
				isInstalled=true;
		}
		return isInstalled;
	}

	public static boolean isHomeplace(Context context) {
		Market market = Market.GOOGLE;
		ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
		try{			
			market = pref.getSyncPreference().getMarket();
		}catch(Exception e){
			market = Market.GOOGLE;
		}
		return market == Market.HOMEPLACE;
	}
	
	public static boolean isFullVersion(Context context) {
		boolean fv = true;
		Market market = Market.GOOGLE;
		ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
		try{			
			market = pref.getSyncPreference().getMarket();
		}catch(Exception e){
			market = Market.GOOGLE;
		}
		if(market == Market.HOMEPLACE){
			fv = true;
		}else if(market == Market.AMAZON){
			AmazonObserver amazonObserver = new AmazonObserver(context);
			fv = amazonObserver.isFullVersion();
		}else{
			SimpleRadioApplication app = (SimpleRadioApplication)context.getApplicationContext();
			if(!app.isCheat()){
				try{
					fv = pref.getSyncPreference().isFv();
				}catch(Exception e){
					Log.e("error", "Fehler", e);
					fv = false;
				}
			}		
		}
		return fv;
	}

	public static Class<?>getBillingClass(Context context){
		ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
		Class<?> c;
		SyncPreference syncPref = pref.getSyncPreference();
		switch(syncPref.getMarket()){
		case AMAZON:
			c = PlayerBillingAmazon.class;
			break;
		default:
			c = PlayerBilling.class;
		}
		return c;
	}

	public static void incrStatistik(Context context, SimpleTrackerStatistik statistik){
		ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
		SyncPreference syncPref = pref.getSyncPreference();
		syncPref.incrStat(statistik);
		pref.setSyncPreference(syncPref);
		pref.getSyncPreference();
	}
	
	public static void setRadioStatistik(Context context, FMStation station){
		ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
		SyncPreference syncPref = pref.getSyncPreference();
		syncPref.incrStat(station);
		pref.setSyncPreference(syncPref);
		pref.getSyncPreference();
	}

	public static void trace(Context c, String text){
		SimpleRadioApplication app = (SimpleRadioApplication)c.getApplicationContext();
		app.getTraceTime().log(text);		
	}
	
}
