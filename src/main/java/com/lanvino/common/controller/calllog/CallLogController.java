/*
 * Schedules delayed call-log reminders as alarm broadcasts and passes each reminder to observers
 * when its alarm fires. scheduleCallReminder builds an explicit broadcast that carries the
 * reminder fields, a request code and a per-instance token. It sets an elapsed-realtime wakeup
 * alarm and records the request code in a shared set. The receiver is registered in onStartCtrl
 * and unregistered in onDestroyCtrl; it drops broadcasts whose package or token does not match,
 * notifies observers and removes the code from the set. onDestroyCtrl cancels every alarm still in
 * that set before unregistering the receiver.
 */
package com.lanvino.common.controller.calllog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.lanvino.common.R;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Deprecated
public class CallLogController extends RCtrlBase<ICallLogCtrlObserver, ICallLogCtrlEvents> implements ICallLogCtrlEvents {

    // ------------------------------------------------------------------------
    // INITIALIZATION
    // ------------------------------------------------------------------------

    private static final String TAG = "CallLogController";

    public CallLogController(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onStartCtrl(IController aParent) {
        super.onStartCtrl(aParent);

        // The receiver is registered on the application context, the same context onDestroyCtrl
        // unregisters it from, and it only hears broadcasts between these two calls.
        getContext().getApplicationContext().registerReceiver(mCallReminderAlarmReceiver, new IntentFilter(ACTION_CALL_REMINDER));
    }

    @Override
    public void onDestroyCtrl() {
        super.onDestroyCtrl();
        // Alarms are cancelled before the receiver is unregistered, so no reminder stays scheduled
        // once the controller is gone.
        clearAllCallReminders();
        getContext().getApplicationContext().unregisterReceiver(mCallReminderAlarmReceiver);
    }

    // ------------------------------------------------------------------------
    // ACTIONS
    // ------------------------------------------------------------------------

    @Override
    public CallLogApi getApi() {
        return BriaGraph.INSTANCE.getCallLogApi();
    }

    // Schedules an alarm that fires a call reminder to the observers after the specified delay.
    @Override
    public void scheduleCallReminder(@NonNull String name, @NonNull String date, @NonNull String content, @Size(min = 1000) int delay) {
        Log.d(TAG, "Scheduling... Name = " + name + ", Date = " + date + ", Content = " + content + ", Delay = " + delay);

        // The code lies in 0..1022; for example, millis of 2046 or 3069 both give 0. Two reminders
        // with the same code get the same PendingIntent, so FLAG_UPDATE_CURRENT replaces the
        // earlier extras and set() replaces the earlier alarm.
        int requestCode = (int) (System.currentTimeMillis() % 1023);
        Intent intent = new Intent(ACTION_CALL_REMINDER);
        // Setting the package makes the broadcast explicit to this app.
        intent.setPackage(getContext().getApplicationContext().getPackageName());
        intent.putExtra(KEY_CALL_REMINDER_NAME, name);
        intent.putExtra(KEY_CALL_REMINDER_DATE, date);
        intent.putExtra(KEY_CALL_REMINDER_CONTENT, content);
        intent.putExtra(KEY_CALL_REMINDER_ID, requestCode);
        intent.putExtra(KEY_CALL_REMINDER_PACKAGE_NAME, getContext().getApplicationContext().getPackageName());
        // The token ties the alarm to this controller instance; the receiver ignores broadcasts
        // carrying any other token.
        intent.putExtra(KEY_CALL_REMINDER_TOKEN, mCallReminderToken);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext().getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // elapsedRealtime matches the ELAPSED_REALTIME_WAKEUP base and is unaffected by wall-clock
        // changes; a delay of 60000 ms fires one minute from now.
        long alarmTime = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmMgr = (AlarmManager) getContext().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
            // The code is recorded only when an alarm was actually set, so clearAllCallReminders
            // cancels just those alarms.
            mCallReminderAlarmIds.add(requestCode);
            Log.d(TAG, "Scheduled call reminder alarm with ID " + requestCode + ", request code = " + requestCode);
        }
    }

    private void clearAllCallReminders() {
        Log.d(TAG, "Clearing all call reminders...");
        // Intent matching ignores extras, so this bare intent with the same action, package and
        // request code finds each scheduled PendingIntent.
        Intent baseIntent = new Intent(ACTION_CALL_REMINDER);
        Context context = getContext().getApplicationContext();
        baseIntent.setPackage(context.getPackageName());
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            for (int requestCode : mCallReminderAlarmIds) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mgr.cancel(pendingIntent);
                Log.d(TAG, "Cleared reminder with request code = " + requestCode);
            }
        }
        // The set is emptied even when no AlarmManager was available.
        mCallReminderAlarmIds.clear();
    }

    // ------------------------------------------------------------------------
    // CALL REMINDER ALARMS
    // ------------------------------------------------------------------------

    private static final String ACTION_CALL_REMINDER = "ACTION_CALL_REMINDER";
    public static final String KEY_CALL_REMINDER_NAME = "KEY_CALL_REMINDER_NAME";
    public static final String KEY_CALL_REMINDER_DATE = "KEY_CALL_REMINDER_DATE";
    private static final String KEY_CALL_REMINDER_CONTENT = "KEY_CALL_REMINDER_CONTENT";
    private static final String KEY_CALL_REMINDER_ID = "KEY_CALL_REMINDER_ID";
    private static final String KEY_CALL_REMINDER_PACKAGE_NAME = "KEY_CALL_REMINDER_PACKAGE_NAME";
    private static final String KEY_CALL_REMINDER_TOKEN = "KEY_CALL_REMINDER_TOKEN";

    /**
     * Request codes of alarms that are scheduled and not yet delivered or cancelled.
     */
    private Set<Integer> mCallReminderAlarmIds = new HashSet<>();

    /**
     * Random for each controller instance and never changed.
     */
    private final String mCallReminderToken = UUID.randomUUID().toString();

    private BroadcastReceiver mCallReminderAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Preconditions.checkArgument(ACTION_CALL_REMINDER.equals(intent.getAction()), "Invalid call reminder action");
            Log.d(TAG, "Call reminder alarm goes off! Intent = " + intent);

            if (intent.getExtras() != null) {
                String unknownStatus = getContext().getString(R.string.pr_status_unknown);
                String undeterminedStatus = getContext().getString(R.string.pr_status_undetermined);

                // A broadcast without the package extra falls back to the unknown-status text,
                // which then fails the comparison with the real package name.
                String packageName = intent.getExtras().getString(KEY_CALL_REMINDER_PACKAGE_NAME, unknownStatus);
                String currentPackageName = getContext().getApplicationContext().getPackageName();
                if (!packageName.equals(currentPackageName)) {
                    return;
                }

                String token = intent.getExtras().getString(KEY_CALL_REMINDER_TOKEN);
                if (!mCallReminderToken.equals(token)) {
                    return;
                }

                String name = intent.getExtras().getString(KEY_CALL_REMINDER_NAME, unknownStatus);
                String date = intent.getExtras().getString(KEY_CALL_REMINDER_DATE, unknownStatus);
                String content = intent.getExtras().getString(KEY_CALL_REMINDER_CONTENT, undeterminedStatus);
                fireOnCallReminder(name, date, content);

                // A missing id defaults to 0; remove(Object) autoboxes it, so the value is removed
                // from the set.
                int id = intent.getExtras().getInt(KEY_CALL_REMINDER_ID, 0);
                Log.d(TAG, "Sent notification request for: Name = " + name + ", Date = " + date
                        + ", Content = " + content + ", ID = " + id + ", request code = " + id);
                mCallReminderAlarmIds.remove(id);
            }
        }
    };

    private void fireOnCallReminder(final String name, final String date, final String content) {
        // notifyObserver hands this lambda to the registered observers, and each one receives the
        // same name, date and content.
        notifyObserver(observer -> observer.onCallReminder(name, date, content));
    }

    @Override
    public ICallLogCtrlEvents getEvents() {
        // The controller serves as its own events interface.
        return this;
    }
}
