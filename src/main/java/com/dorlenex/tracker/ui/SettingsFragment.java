/*
 * Shows a screen with buttons that open preferences, close the app after confirmation, and open
 * the runs list or its help, plus a panel that shows either a clock or the time a sleep timer
 * ends. onCreateView inflates the layout, wires the listeners and sends the first SHOW_TIMER
 * message. The handler then calls updateTimer and posts itself again each minute while the stored
 * sleep time is still in the future. onDestroyView removes pending messages. getTimerAlertDialog
 * builds a list dialog whose choices set the sleep timer through TimestampHelper and then refresh
 * the panel.
 */
package com.dorlenex.tracker.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.CloseApp;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.helper.TimestampHelper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.preferences.Overview;
import com.dorlenex.tracker.radio.player.adapter.MenuListAdapter;
import com.dorlenex.tracker.radio.player.adapter.MenuListEntry;
import com.dorlenex.tracker.run.ui.MapHelp;
import com.dorlenex.tracker.run.ui.MyRunsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SettingsFragment extends SherlockFragment {
    private View activityView;
    private ImageButton buttonMap;
    private TextView textTimer;
    private LinearLayout layoutTimer;
    private LinearLayout layoutClock;
    private ObvizoPreferences pref;
    private HomeActivity activity;
    
    /**
     * Message code for the self-posting refresh loop in mHandler.
     */
    private final int SHOW_TIMER = 1;

    // refreshes the sleep timer display every minute while a timer is active
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_TIMER:
                    boolean activeTimer = updateTimer();
                    if (activeTimer) {
                        // The next refresh is queued only when updateTimer reports an active
                        // timer, so the loop ends once the sleep time has passed and runs again
                        // only if another SHOW_TIMER message is sent.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(SHOW_TIMER), 60 * 1000);
                    }
                    break;
                default:
                    // Any other message code falls through to the default Handler behaviour.
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        activityView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The preferences instance supplies the localized dialog texts and the sync preference
        // read by the listeners below.
        pref = ObvizoPreferences.getInstance(getActivity());
        
        buttonMap = (ImageButton)activityView.findViewById(R.id.buttonMap);
        ImageButton buttonSettings = (ImageButton)activityView.findViewById(R.id.buttonSettings);
        ImageButton buttonClose = (ImageButton)activityView.findViewById(R.id.buttonClose);
        textTimer = (TextView) activityView.findViewById(R.id.textTime);
        layoutTimer = (LinearLayout) activityView.findViewById(R.id.layoutTimer);
        layoutClock = (LinearLayout) activityView.findViewById(R.id.layoutClock);
        
        // The cast means the host activity must be a HomeActivity, or a ClassCastException is
        // thrown here.
        activity = (HomeActivity)getActivity();
        
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsFragment.this.activity, Overview.class);
                startActivity(i);
            }
        });
        
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The themed dialog appears first, and resetTheme runs straight after show();
                // show() returns without waiting for an answer, so the reset takes place while the
                // dialog is still open.
                Helper.setDialogTheme(activity);

                new AlertDialog.Builder(activity)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(pref.getText(T.QUESTION_CLOSE_PLAYER))
                .setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            
                            Helper.clearNotification(activity);
                            
                            // CLEAR_TASK together with NEW_TASK starts CloseApp in a fresh task
                            // and clears the activities in the target task, and the extra sets
                            // isclose to true. The notification is cleared before that, and the
                            // current activity is finished after it.
                            Intent i = new Intent (activity.getApplication(), CloseApp.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("isclose", true);
                            
                            startActivity(i);
                            
                            // If any step of the close sequence throws, the exception is caught
                            // and nothing else happens, so the dialog just closes.
                            activity.finish();
                            
                       } catch (Exception e) {
                           
                       }
                    }
                })
                .setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
                pref.resetTheme();
            }
        });
        
        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // isHelp stays false if reading the sync preference throws, so in that case the
                 // runs list opens rather than the help screen.
                 boolean isHelp = false;
                    try {
                        isHelp = pref.getSyncPreference().isHelp();
                    } catch (Exception e) {
                        
                    }
                    if (isHelp) {
                        startActivity(new Intent(activity, MapHelp.class));
                    } else {
                        startActivity(new Intent(activity, MyRunsActivity.class));
                    }
            }
        });
        
        textTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the timer text runs the same isHelp choice as the map button.
                buttonMap.performClick();
            }
        });
        
        // The first refresh runs as soon as the view is created, not after a minute.
        mHandler.sendEmptyMessage(SHOW_TIMER);
        return activityView;
    }

    @Override
    public void onDestroyView() {
        // Pending refreshes are dropped here so the loop stops calling updateTimer on a view that
        // is being torn down.
        mHandler.removeMessages(SHOW_TIMER);
        super.onDestroyView();
    }
    
    private boolean updateTimer() {
        boolean activeTimer = true;
        // The stored sleep time is compared below with Calendar time in milliseconds, so it is
        // read as epoch milliseconds. Any time that is not in the future counts as no timer.
        long sleepTime = TimestampDbAdapter.getInstance(activity).getTimestamp().getSleeptime();
        
        // If textTimer is null, the views are looked up again, and the text comes from
        // button_timer_text rather than textTime.
        if (textTimer == null) {
            textTimer = (TextView) activityView.findViewById(R.id.button_timer_text);
            layoutTimer = (LinearLayout) activityView.findViewById(R.id.layoutTimer);
            layoutClock = (LinearLayout) activityView.findViewById(R.id.layoutClock);
        }
        
        if (sleepTime > Calendar.getInstance().getTimeInMillis()) {
            Date sleepDate = new Date(sleepTime);
            // The "hh" pattern gives a 12-hour hour with no AM/PM marker. For example, a sleep
            // time of 22:30 is shown as 10:30.
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm");
            textTimer.setText(formatter.format(sleepDate));

            // The timer and clock panels are shown one at a time, and they are swapped only when
            // the current visibility is wrong, so repeated refreshes do not toggle them.
            if (layoutTimer.getVisibility() == View.GONE) {
                layoutTimer.setVisibility(View.VISIBLE);
                layoutClock.setVisibility(View.GONE);
            }
        } else {
            activeTimer = false;
            if (layoutTimer.getVisibility() == View.VISIBLE) {
                layoutTimer.setVisibility(View.GONE);
                layoutClock.setVisibility(View.VISIBLE);
            }

            // The end time is cleared so that stale text does not remain when the timer panel is
            // shown again.
            textTimer.setText("");
        }
        return activeTimer;
    }
    
    /**
     * Builds the timer choice dialog. The list position picks the minutes, and sleepSave is passed
     * on for the positions that set a non-zero time.
     */
    private AlertDialog.Builder getTimerAlertDialog(ListAdapter adapter,
            String headerText,
            final boolean sleepSave) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(headerText)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Positions map to minutes as 0 gives 0 (off, always with save false),
                            // 1 gives 15, 2 gives 30, 3 gives 60 and 4 gives 90. For example, a
                            // tap on the third row (which is 2) calls updateSleepTimer(30, ...,
                            // sleepSave).
                            switch (which) {
                                case 0:
                                    TimestampHelper.updateSleepTimer(0, getActivity(), false);
                                    break;
                                case 1:
                                    TimestampHelper.updateSleepTimer(15, getActivity(), sleepSave);
                                    break;
                                case 2:
                                    TimestampHelper.updateSleepTimer(30, getActivity(), sleepSave);
                                    break;
                                case 3:
                                    TimestampHelper.updateSleepTimer(60, getActivity(), sleepSave);
                                    break;
                                case 4:
                                    TimestampHelper.updateSleepTimer(90, getActivity(), sleepSave);
                                    break;
                                case 5:
                                    // Position 5 opens the billing screen when the sync preference
                                    // does not allow the feature. Otherwise it opens a nested
                                    // five-entry dialog built by this same method with sleepSave
                                    // true, and because that list has only five rows, position 5
                                    // cannot be chosen from it.
                                    if (!ObvizoPreferences.getInstance(activity).getSyncPreference().isAllowed(activity)) {
                                        Intent i = new Intent(activity, Helper.getBillingClass(activity));
                                        startActivity(i);
                                    } else {
                                        ArrayList<MenuListEntry> menuList = new ArrayList<MenuListEntry>();
                                        menuList.add(new MenuListEntry(R.drawable.blank_line,"off"));
                                        menuList.add(new MenuListEntry(R.drawable.blank_line,"15 min"));
                                        menuList.add(new MenuListEntry(R.drawable.blank_line,"30 min"));
                                        menuList.add(new MenuListEntry(R.drawable.blank_line,"60 min"));
                                        menuList.add(new MenuListEntry(R.drawable.blank_line,"90 min"));

                                        MenuListAdapter adapter = new MenuListAdapter(getActivity() , menuList, true);

                                        getTimerAlertDialog(adapter, pref.getText(T.MESSAGE_ACTIVATE_TIMER_SAVE), true).show();
                                    }
                                    break;
                                default:

                                    break;
                            }
                            // The panel is refreshed once after any choice. A per-minute refresh
                            // follows only if a SHOW_TIMER message is still pending in mHandler.
                            updateTimer();
                        } catch (Exception e) {
                            
                        }
                    }
                });
    }
}
