/*
 * Shows the figures of the current tracking run (duration, distance, overall speed and last speed)
 * and lets the user start, pause, resume and stop a run and choose a spoken-update interval. The
 * run state is stored through RunStateHelper and copied into the state field, which setButton
 * reads to label the start button and the tracking text. A Handler refreshes the figures every ten
 * seconds while the stored state is not NONE, and scrolls the view once after creation. Starting a
 * run starts and binds the run service and schedules a repeating alarm to RunServiceReceiver.
 * Stopping a run thins and syncs the stored run entries and cancels that alarm.
 */
package com.dorlenex.tracker.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.SimpleRadioApplication;
import com.dorlenex.tracker.entities.RadioMessage;
import com.dorlenex.tracker.entities.SyncPreference;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.LocationHelper;
import com.dorlenex.tracker.helper.MapHelper;
import com.dorlenex.tracker.helper.RunStateHelper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;
import com.dorlenex.tracker.run.IRunService;
import com.dorlenex.tracker.run.RunServiceReceiver;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.db.RunEntryDbSync;
import com.dorlenex.tracker.run.entities.Run;
import com.dorlenex.tracker.run.entities.RunEntry;
import com.dorlenex.tracker.run.entities.RunState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StationFragment extends SherlockFragment {

  // ***********************************************************************************
  // * VARIABLES
  // ***********************************************************************************
  private HomeActivity activity;

  private LocationHelper helper = null;
  private Button buttonStart;
  private Button buttonStop;
  private TextView labelSpeakIntervall;
  private TextView labelTracking;
  private TextView labelDuration;
  private TextView labelDistance;
  private TextView labelTotalSpeed;
  private TextView labelLastSpeed;
  private TextView textSpeakIntervall;
  private TextView textTrackingState;
  private TextView textDuration;
  private TextView textDistance;
  private TextView textTotalSpeed;
  private TextView textLastSpeed;

  private ObvizoPreferences pref;
  /**
   * Message codes for mHandler; they only need to differ from each other, since handleMessage
   * tells the refresh and scroll requests apart by them.
   */
  private int UPDATE_ELEMENTS = 100;
  private int SCROLL_DOWN = 101;
  /**
   * Local copy of the run state that setButton reads. After Start from NONE it holds STARTED while
   * the stored state is INIT, so the button shows Pause at once.
   */
  private RunState.State state;

  /**
   * Proxy to the bound run service. It is null until onServiceConnected runs and is reset when the
   * connection drops. The speak-interval click binds only while it is null.
   */
  private IRunService mService = null;
  private Intent service;

  /**
   * Rebuilt from stored data on every refresh tick, so it always reflects the latest entries.
   */
  private Run run = null;

  // ***********************************************************************************
  // * LISTENERS
  // ***********************************************************************************

  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // Refresh tick: it reads the stored run state fresh each time rather than the state field.
      if (msg.what == UPDATE_ELEMENTS) {
        RunState.State runState = RunStateHelper.getRunState(activity);

        // NONE and INIT are shown as zeros instead of being read from a Run, so a Run is built
        // only once tracking has moved past INIT.
        if (runState != RunState.State.NONE && runState != RunState.State.INIT) {
          // Calculate times
          run = new Run(activity);

          // Adds the time since the last entry was created to the stored duration. For example,
          // 600000 ms stored plus an entry made 30000 ms ago gives 630000 ms.
          long duration = run.getDuration() + (Calendar.getInstance().getTimeInMillis() - run.getLastRunEntry().getCreateDate().getTime());
          textDuration.setText(String.valueOf(run.getDurationAsString(duration)));
          textDistance.setText(String.valueOf(run.getDistanceAsString()));
          textTotalSpeed.setText(String.valueOf(run.getSpeedAsString()));
          textLastSpeed.setText(String.valueOf(run.getLastRunEntry().getSpeedAsString()));
        } else {
          textDuration.setText("00:00:00");
          textDistance.setText("0 m");
          textTotalSpeed.setText("0,000 km/h");
          textLastSpeed.setText("0,000 km/h");
        }

        // Reschedules itself every 10000 ms. Once the stored state becomes NONE the next tick does
        // not reschedule, and the loop ends. INIT keeps the loop alive while showing zeros.
        if (runState != RunState.State.NONE) {
          mHandler.sendEmptyMessageDelayed(UPDATE_ELEMENTS, 1000 * 10);
        }
      } else if (msg.what == SCROLL_DOWN) {
        if (scrollView != null) {
          // Posting queues the scroll behind work already pending for the view, such as its
          // layout, so it scrolls to the real bottom.
          scrollView.post(new Runnable() {
            @Override
            public void run() {
              scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
          });
        }
      }

    }
  };

  private ServiceConnection mConnection = new ServiceConnection() {

    // Binding also happens from the speak-interval dialog, so every successful bind calls start on
    // the service. The stored interval is used, with 0 if reading preferences throws.
    public void onServiceConnected(ComponentName className, IBinder service) {
      // This is called when the connection with the service has been
      // established, giving us the object we can use to
      // interact with the service. We are communicating with our
      // service through an IDL interface, so get a client-side
      // representation of that from the raw service object.
      long intervall = 0l;
      try {
        intervall = pref.getSyncPreference().getSpeakint();
      }
      catch (Exception e) {}
      try {
        mService = IRunService.Stub.asInterface(service);
        mService.start(intervall);
      }
      catch (Exception e) {
        Log.e("error", "Fehler", e);
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      mService = null;
    }
  };
  /**
   * Stays null until onCreateView finds it, which is why the scroll branch checks it.
   */
  private ScrollView scrollView;

  // ***********************************************************************************
  // * METHODS
  // ***********************************************************************************
  @Override
  public void onDestroy() {
    // Start or the speak interval may have bound the run service; the started run goes on.
    try {
      // unbindService throws if this connection was never bound, for example when neither Start
      // nor the interval dialog ran. The empty catch covers that case.
      activity.unbindService(mConnection);
    } catch (Exception e) {
    }
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // Drops pending ticks so the ten-second loop and the delayed scroll do not touch the views of
    // a destroyed layout.
    mHandler.removeMessages(UPDATE_ELEMENTS);
    mHandler.removeMessages(SCROLL_DOWN);
    super.onDestroyView();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The host must be a HomeActivity; its handler is used later by Start.
    activity = (HomeActivity) getActivity();
    pref = ObvizoPreferences.getInstance(activity);

    Texte t = pref.getTexte();
    View v = inflater.inflate(R.layout.fragment_stations, container, false);
    labelSpeakIntervall = (TextView) v.findViewById(R.id.label_speakintervall);
    labelTracking = (TextView) v.findViewById(R.id.label_tracking);
    textSpeakIntervall = (TextView) v.findViewById(R.id.text_speakintervall);
    labelDuration = (TextView) v.findViewById(R.id.label_duration);
    textDuration = (TextView) v.findViewById(R.id.text_duration);
    labelDistance = (TextView) v.findViewById(R.id.label_distance);
    textTrackingState = (TextView) v.findViewById(R.id.text_trackingstate);
    textDistance = (TextView) v.findViewById(R.id.text_distance);
    labelTotalSpeed = (TextView) v.findViewById(R.id.label_total_speed);
    textTotalSpeed = (TextView) v.findViewById(R.id.text_total_speed);
    labelLastSpeed = (TextView) v.findViewById(R.id.label_last_speed);
    textLastSpeed = (TextView) v.findViewById(R.id.text_last_speed);
    scrollView = (ScrollView) v.findViewById(R.id.scrollRun);

    labelDistance.setText(t.get(T.DISTANCE));
    labelTracking.setText(t.get(T.TRACKING));
    labelTotalSpeed.setText(t.get(T.TOTAL_SPEED_SHORT));
    labelLastSpeed.setText(t.get(T.LAST_SPEED));
    labelDuration.setText(t.get(T.TIME));
    textTrackingState.setText(t.get(T.DEACTIVE));
    labelSpeakIntervall.setText(t.get(T.SPEAK_INTERVALL));

    // The speak interval is stored in milliseconds; if reading it throws, 0 is used and shown as
    // deactivated.
    long intervall = 0l;

    try {
      intervall = pref.getSyncPreference().getSpeakint();
    }
    catch (Exception e) {}

    // Whole minutes by integer division, so 180000 gives "3 min" and 0 is replaced by the
    // deactivated text.
    String intervallString = new StringBuilder().append(intervall / 60000).append(" min").toString();
    if (intervall == 0) {
      intervallString = t.get(T.DEACTIVE);
    }

    SpannableString spanString = new SpannableString(intervallString);
    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
    spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);
    textSpeakIntervall.setText(spanString);

    textSpeakIntervall.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        pref.resetTheme();

        // The list order defines the dialog positions 0 to 5 that the switch below maps to
        // milliseconds.
        ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
        menuList.add(new MenuListEntry(R.drawable.blank_line, pref.getText(T.DEACTIVE)));
        menuList.add(new MenuListEntry(R.drawable.blank_line, "1 min"));
        menuList.add(new MenuListEntry(R.drawable.blank_line, "3 min"));
        menuList.add(new MenuListEntry(R.drawable.blank_line, "5 min"));
        menuList.add(new MenuListEntry(R.drawable.blank_line, "7 min"));
        menuList.add(new MenuListEntry(R.drawable.blank_line, "10 min"));

        MenuListAdapter adapter = new MenuListAdapter(activity, menuList, true);

        // Binding here lets the new interval reach the service. Binding also makes
        // onServiceConnected call start with the interval stored at that moment.
        if (mService == null) {
          service = new Intent().setPackage(activity.getPackageName());
          service.setAction("com.dorlenex.tracker.run.RUN_SERVICE");
          getActivity().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        }
        new AlertDialog.Builder(activity).setTitle(pref.getText(T.SPEAK_INTERVALL)).setAdapter(adapter, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // A fresh preferences instance replaces the field before the sync preferences are read
            // and written.
            pref = new ObvizoPreferences(activity);

            SyncPreference syncPref = pref.getSyncPreference();
            long milis = 0;
            // Position to milliseconds, for example which 2 gives 60000 × 3 = 180000. An
            // unexpected position leaves 0, meaning deactivated.
            switch (which) {
            case 0:
              milis = 0l;
              break;
            case 1:
              milis = 60000l;
              break;
            case 2:
              milis = 60000l * 3;
              break;
            case 3:
              milis = 60000l * 5;
              break;
            case 4:
              milis = 60000l * 7;
              break;
            case 5:
              milis = 60000l * 10;
              break;
            }

            // Without the full version only "deactivated" and "1 min" are accepted. Longer choices
            // open the billing screen and nothing is saved or shown.
            if (!Helper.isFullVersion(activity) && milis > 60000) {
              Intent i = new Intent(activity, Helper.getBillingClass(activity));
              StationFragment.this.startActivity(i);
            }
            else {
              // Persists first, then pushes the value to the service only if a proxy is already
              // bound.
              syncPref.setSpeakint(milis);
              pref.setSyncPreference(syncPref);
              try {
                if (mService != null) {
                  mService.setSpeakIntervall(milis);
                }
              }
              catch (Exception e) {
                Log.e("error", "Fehler", e);
              }

              // Same formatting as in onCreateView, applied to the newly chosen value.
              String intervallString = new StringBuilder().append(milis / 60000).append(" min").toString();
              if (milis == 0) {
                intervallString = pref.getText(T.DEACTIVE);
              }
              SpannableString spanString = new SpannableString(intervallString);
              spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
              spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
              spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);
              textSpeakIntervall.setText(spanString);
            }
          }
        }).show();

      }
    });

    final SimpleRadioApplication applicationContext = (SimpleRadioApplication) activity.getApplicationContext();
    buttonStop = (Button) v.findViewById(R.id.buttonStop);
    buttonStop.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SimpleRadioApplication applicationContext = (SimpleRadioApplication) activity.getApplicationContext();
        // Re-reads the stored state, because the service side may have moved it since the field
        // was set.
        state = RunStateHelper.getRunState(activity);
        if (state == RunState.State.STARTED || state == RunState.State.PAUSED) {
          Run run = new Run(activity);
          List<RunEntry> runEntryList = run.getRunEntryList();
          RunEntryDbAdapter db = RunEntryDbAdapter.getInstance(activity);

          // Thinning needs more than three entries and a saved run (id above 0).
          if (runEntryList.size() > 3 && run.getRunId() > 0l) {

            // Keeps the first entry and the last two out of simplification. With 10 entries the
            // middle is indices 1 to 7, and entries 0, 8 and 9 always survive.
            List<RunEntry> middle = runEntryList.subList(1, runEntryList.size() - 2);
            // Entries of the middle list that the simplified result no longer contains are
            // collected by id and deleted. Contains relies on RunEntry equality.
            List<RunEntry> w = MapHelper.simplify(middle, 30.0, true);
            List<Long> dropped = new ArrayList<Long>();
            for (RunEntry e : middle) if (!w.contains(e)) dropped.add(e.getId());
            db.truncateRunEntries(dropped);

            db.getRunEntryList(run.getRunId());

          }
          // Pushes the stored entries through RunEntryDbSync with this fragment's handler.
          RunEntryDbSync runEntryDbSync = new RunEntryDbSync(activity, false, mHandler, false);
          runEntryDbSync.performDbSync();

        }
        // The state is set to NONE whatever it was before. This ends the refresh loop at its next
        // tick and resets the button.
        RunStateHelper.setRunState(activity, RunState.State.NONE);
        state = RunState.State.NONE;
        setButton();

        // The cancel only finds the alarm because this PendingIntent matches the one made on
        // Start: the same receiver class and request code 101.
        Intent myAlarm = new Intent(getActivity().getApplicationContext(), RunServiceReceiver.class);
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 101,
            myAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager) getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        alarms.cancel(recurringAlarm);
      }
    });

    // The initial state for setButton comes from storage, so a run already in progress shows its
    // own labels when the view is rebuilt.
    state = RunStateHelper.getRunState(activity);

    buttonStart = (Button) v.findViewById(R.id.buttonStart);
    buttonStart.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the state is left unchanged and only the settings prompt appears.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          buildAlertMessageNoGps();
        } else {

          Button button = (Button) view;
          // Decides on the stored state, so one button cycles NONE to STARTED, STARTED to PAUSED,
          // and PAUSED to STARTED.
          switch (RunStateHelper.getRunState(activity)) {
          case NONE:
            // The old Run is dropped; the stored state INIT marks a run that has no figures yet.
            run = null;
            RunStateHelper.setRunState(activity, RunState.State.INIT);
            state = RunState.State.STARTED;
            setButton();
            try {
              service = new Intent().setPackage(activity.getPackageName());
              service.setAction("com.dorlenex.tracker.run.RUN_SERVICE");
              // Starting the service keeps it running beyond this binding. Binding supplies the
              // proxy and triggers start through onServiceConnected.
              getActivity().startService(service);
              getActivity().bindService(service, mConnection, Context.BIND_AUTO_CREATE);

              Intent myAlarm = new Intent(getActivity().getApplicationContext(), RunServiceReceiver.class);
              PendingIntent recurringAlarm = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 101,
                  myAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
              AlarmManager alarms = (AlarmManager) getActivity().getApplication().getSystemService(Context.ALARM_SERVICE);

              // Fires RunServiceReceiver every 20000 ms from now and wakes the device. Stop
              // cancels it with the same request code 101.
              alarms.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 20000,
                  recurringAlarm);
            }
            catch (Exception e) {
              Log.e("error", "Fehler", e);
            }

            // Asks HomeActivity to show its home screen once tracking has begun.
            activity.getHandler().sendEmptyMessage(RadioMessage.SHOW_HOME.ordinal());

            break;
          case STARTED:
            // The refresh loop keeps running while paused, because only NONE stops it.
            RunStateHelper.setRunState(activity, RunState.State.PAUSED);
            state = RunState.State.PAUSED;
            setButton();

            break;
          case PAUSED:
            RunStateHelper.setRunState(activity, RunState.State.STARTED);
            state = RunState.State.STARTED;
            setButton();
            // Refreshes the figures immediately instead of waiting for the next ten-second tick.
            mHandler.sendEmptyMessage(UPDATE_ELEMENTS);
            break;
          // INIT and any other stored state are ignored until the service moves the run on.
          default:
            break;
          }
        }
      }
    });

    // Applies labels for the state read from storage before any click.
    setButton();

    // Starts the ten-second refresh loop, and after 500 ms scrolls the view to its bottom.
    mHandler.sendEmptyMessage(UPDATE_ELEMENTS);
    mHandler.sendEmptyMessageDelayed(SCROLL_DOWN, 500);

    return v;
  }

  /**
   * INIT is labelled like STARTED, so a run that is just starting shows Pause and active tracking.
   */
  private void setButton() {
    Texte t = pref.getTexte();
    if (state == RunState.State.STARTED || state == RunState.State.INIT) {
      buttonStart.setText("Pause");
      textTrackingState.setText(t.get(T.ACTIVE));
    }
    else if (state == RunState.State.PAUSED) {
      buttonStart.setText(pref.getText(T.CONTINUE));
      textTrackingState.setText(t.get(T.DEACTIVE));
    }
    else {
      textTrackingState.setText(t.get(T.DEACTIVE));
      buttonStart.setText("Start");
    }
  }

  /**
   * Offers the location settings screen. The dialog cannot be dismissed by Back or by touching
   * outside, so the user must choose Yes or No.
   */
  private void buildAlertMessageNoGps() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
        StationFragment.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      }
    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
        dialog.cancel();
      }
    });
    final AlertDialog alert = builder.create();
    alert.show();
  }
}
