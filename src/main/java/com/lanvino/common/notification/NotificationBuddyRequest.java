/*
 * Shows, refreshes and removes the single status-bar notification that counts new buddy requests.
 * The constructor reads the enable setting, attaches a count observer to BuddyRequests and a
 * settings observer, and creates the Android O channel; destroy detaches both observers. Count
 * changes and setting toggles both lead into updateBuddySubscReqNotification, which either posts
 * through createNotificationBuilder and createNotification or cancels by id. The id is the ordinal
 * of ENotificationType.XmppSubscRequest, so posting again replaces the earlier notification and
 * cancel removes it.
 */
package com.lanvino.common.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import java.util.EnumSet;
import java.util.Set;

public class NotificationBuddyRequest extends AbstractNotification
{
    private final static String TAG = "NotificationBuddyRequest";

    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Controller mController;

    /**
     * Cached copy of the setting, refreshed only when the settings observer sees this key change;
     * every update reads it first.
     */
    private boolean mNotificationsBuddyRequestEnabled;
    private final BuddyRequests mBuddyRequests;

    private final ISettingsObserver mSettingsObserver;

    /**
     * Held in a field because it is attached with attachWeakObserver, so this reference keeps it
     * reachable for as long as this object lives.
     */
    private IBuddyRequestNumberObserver mBuddyRequestNumberObserver = new IBuddyRequestNumberObserver() {
        @Override
        public void onBuddyRequestNumberChanged(int freshRequestsCount, int oldFreshRequestsCount) {
            // A positive count shows or refreshes the notification. With zero now and zero before,
            // the false call cancels it. Zero after a positive count matches neither branch, so
            // nothing is cancelled: (0,0) cancels, while (0,3) leaves the notification in place.
            if (freshRequestsCount > 0)
                updateBuddySubscReqNotification(true);
            else if (oldFreshRequestsCount == 0)
                updateBuddySubscReqNotification(false);
        }
    };

    NotificationBuddyRequest(
            Context appContext,
            Controller controller,
            NotificationManagerCompat notificationMgr,
            BuddyRequests buddyRequests)
    {
        mAppContext = appContext;
        mNotificationManager = notificationMgr;
        mController = controller;
        mBuddyRequests = buddyRequests;

        // Initial value; until the settings observer fires, every update relies on this read.
        mNotificationsBuddyRequestEnabled = ((ISettingsCtrlActions)mController.getSettingsCtrl()
                .getEvents()).getBool(ESetting.NotificationsBuddyRequestEnabled);

        mBuddyRequests.getBuddyRequestNumberObservable().attachWeakObserver(mBuddyRequestNumberObserver);

        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> settings) {
                // Registered for NotificationsEnabled as well, but only a change set that includes
                // NotificationsBuddyRequestEnabled is acted on.
                if(settings.contains(ESetting.NotificationsBuddyRequestEnabled)) {
                    mNotificationsBuddyRequestEnabled = ((ISettingsCtrlActions)mController.getSettingsCtrl()
                            .getEvents()).getBool(ESetting.NotificationsBuddyRequestEnabled);
                    if(mNotificationsBuddyRequestEnabled){
                        // Passing false makes re-enabling cancel any stale notification rather
                        // than show the current count; it reappears on the next positive count
                        // change.
                        updateBuddySubscReqNotification(false);
                    }else{
                        // Cancelled directly, because updateBuddySubscReqNotification returns
                        // before reaching its cancel when the flag is off.
                        mNotificationManager.cancel(NotificationParams.ENotificationType.XmppSubscRequest.ordinal());
                    }
                }
            }
        };
        Settings settings = Settings.get(mAppContext);
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.NotificationsBuddyRequestEnabled));

        // Called last, after mAppContext is assigned, because channel creation reads it.
        createNotificationChannel();
    }

    @Override
    NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
        final NotificationCompat.Builder builder =
                NotificationHelper.createNotificationBuilder(mAppContext,mController,params)
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true);
        if (params.soundVibration)
        {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Vibration pattern in milliseconds: no delay, vibrate for 1000, then pause for 1000.
            builder.setVibrate(new long[] { 0, 1000, 1000 });
        }

        return builder;
    }

    @Override
    void addActionButtons(NotificationCompat.Builder builder, NotificationParams params) {
        // do nothing
    }

    @Override
    void createNotification(NotificationCompat.Builder builder, NotificationParams params) {
        Notification notification = builder.build();
        // OR-ed so the flags the builder already set, such as auto-cancel, are kept alongside
        // params.flags.
        notification.flags |= params.flags;
        NotificationHelper.postNotification(params.notificationID, notification, mNotificationManager);
        NotificationHelper.addToActiveMap(params);
    }

    @Override
    void handleAction(Intent intent) {
        // do nothing
    }

    @Override
    void setupNotification() {
        // do nothing
    }

    @Override
    void createNotificationChannel() {
        NotificationManager mNotificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; log and skip channel creation rather than crash.
        if(mNotificationManager == null){
            Log.e(TAG, "Notification manager is not created");
            return;
        }
        // Notification channels exist only from API 26; earlier versions post without one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mAppContext.getString(R.string.tNotificationChannelRequestsTitle);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel with an id that already exists does not duplicate it, so running
            // this on every construction adds nothing extra.
            NotificationChannel mChannel = new NotificationChannel("requests_channel_id", name, importance);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    void destroy(){
        final Settings settings = Settings.get(mAppContext);
        // Detaching both observers stops the settings and request observables from calling into
        // this instance after it is destroyed.
        settings.detachObserver(mSettingsObserver);

        mBuddyRequests.getBuddyRequestNumberObservable().detachObserver(mBuddyRequestNumberObserver);
    }

    @SuppressLint("StringFormatInvalid")
    private void updateBuddySubscReqNotification(boolean shouldShowNotification) {
        if(!mNotificationsBuddyRequestEnabled){
            return;
        }

        // The count is read again from BuddyRequests rather than taken from the observer callback,
        // so a false call still cancels even if requests exist.
        final int requestsCount = mBuddyRequests.getNewRequestsCount();
        if (shouldShowNotification && requestsCount > 0) {
            // With more than one request the plural string is formatted with the count, so 3
            // yields tNewBuddyRequestMultiple filled with 3; exactly one uses the singular string.
            final String text = requestsCount > 1 ?
                    mAppContext.getString(R.string.tNewBuddyRequestMultiple, requestsCount) : mAppContext.getString(R.string.tNewBuddyRequest);

                final NotificationParams params = NotificationHelper.updateNotificationParams(
                        NotificationParams.ENotificationType.XmppSubscRequest.ordinal(),
                        R.drawable.ic_stat_notify_new_buddy,
                        null,
                        text,
                        null,
                        null,
                        0,
                        "NOTIFICATION_NEW_BUDDY_REQUEST",
                        NotificationParams.ENotificationType.XmppSubscRequest,
                        null,
                        true,
                        0,
                        System.currentTimeMillis());

            createNotification(createNotificationBuilder(params), params);
        }
        else {
            // Reached when asked to hide, or when the re-read count is zero despite a show
            // request.
            mNotificationManager.cancel(NotificationParams.ENotificationType.XmppSubscRequest.ordinal());
        }
    }
}
