/*
 * Handles boot and two app broadcasts to keep night mode and the reading/custom overlay from
 * running together, and to keep a status-bar notification for each mode in step. On boot, if
 * scheduling is enabled, it sets a one-shot RTC alarm that starts NightModeOnService at the stored
 * start time. When night mode reports on, it stops CustomModeService if that is in reading or
 * custom state. When the overlay reports on, it stops NightModeService. In either case the
 * matching notifications are posted or cancelled. The notification manager and the notifications
 * are built lazily and cached in static fields.
 */
package com.quasadex.app.eyesprotector.advanced;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EyesProtectorReceiver extends BroadcastReceiver {
    private static final String TAG = "EyesProtectorReceiver";
    private static final boolean DEBUG = BuildConfig.DEBUG;
    
    /**
     * Static, so they persist across receiver instances for as long as the process lives.
     */
    private static NotificationManager mNotificationManager;
    private static Notification mNightMode;
    private static Notification mReadingMode;
    private static Notification mCustomMode;
    
    /**
     * Separate IDs let each mode's notification be posted and cancelled on its own.
     */
    private static final int NOTIFY_NIGHTMODE = 1;
    private static final int NOTIFY_READINGMODE = 2;
    private static final int NOTIFY_CUSTOMMODE = 3;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(context);
            boolean bSchedule = pres.getBoolean("settings_timer", false);
            String starttime = pres.getString("settings_starttime", Settings.DEFAULT_STARTTIME);
            if (bSchedule) {
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent iOn = new Intent(context, NightModeOnService.class);
                // Request code 0 with no flags gives an equal PendingIntent on each boot, so
                // setting the alarm again replaces any earlier one for it.
                PendingIntent pOn = PendingIntent.getService(context, 0, iOn, 0);
                // RTC does not wake the device; the alarm fires once at the time given by the
                // stored start-time string.
                alarm.set(AlarmManager.RTC, NightModeUtils.getScheduleCalendar(starttime).getTimeInMillis(), pOn);
            }
        } else if (action.equals(Intent.ACTION_DATE_CHANGED)){
            
        } else if (action.equals("com.quasadex.app.eyesprotector.advanced.action.updatenightmode")){
            boolean status = intent.getBooleanExtra("com.quasadex.app.eyesprotector.advanced.action.key.nightmodestatus", false);
            // Only turning night mode on forces the overlay off. Stopping CustomModeService makes
            // its onDestroy broadcast status false, which cancels its notifications here.
            if (status == true) {
                if(CustomModeService.getCustomModeStatus() || CustomModeService.getReadingModeStatus()) {
                    context.stopService(new Intent(context, CustomModeService.class));
                }
            }
            // The night-mode notification follows the broadcast's status extra, not a query of the
            // service.
            notifyNightMode(context, status);
        } else if (action.equals("com.quasadex.app.eyesprotector.advanced.action.updatecustommode")){
            boolean status = intent.getBooleanExtra("com.quasadex.app.eyesprotector.advanced.action.key.custommodestatus", false);
            // Only an overlay turning on stops night mode; a false status leaves it running.
            if (status == true) {
                if(NightModeService.getNightModeStatus()) {
                    context.stopService(new Intent(context, NightModeService.class));
                }
            }
            // These notifications follow CustomModeService's static state rather than the extra,
            // so a start with an unknown type cancels both even when status is true.
            boolean readingStatus = CustomModeService.getReadingModeStatus();
            boolean customStatus = CustomModeService.getCustomModeStatus();
            notifyReadingMode(context, readingStatus);
            notifyCustomMode(context, customStatus);
        }
    }
    
    /**
     * Fetched once and cached in a static field.
     */
    private NotificationManager getNoficationManager(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = 
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }
    
    /**
     * Built on first use and then returned unchanged, so the context of later calls only matters
     * for the notify call. Tapping it opens Settings.
     */
    private Notification getNightModeNotification(Context context) {
        if (mNightMode == null) {
            mNightMode = new Notification();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, Settings.class), PendingIntent.FLAG_UPDATE_CURRENT);
            

            mNightMode.icon = R.drawable.nightmode_notify;
            mNightMode.setLatestEventInfo(context, 
                    context.getText(R.string.text_notification_eyesprotector),
                    context.getText(R.string.text_notification_nightmode), pendingIntent);
        }
        
        return mNightMode;
    }
    
    private Notification getReadingModeNotification(Context context){
        if (mReadingMode == null) {
            mReadingMode= new Notification();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, Settings.class), PendingIntent.FLAG_UPDATE_CURRENT);

            mReadingMode.icon = R.drawable.readingmode_notify;
            mReadingMode.setLatestEventInfo(context, 
                    context.getText(R.string.text_notification_eyesprotector),
                    context.getText(R.string.text_notification_readingmode), pendingIntent);
        }
        
        return mReadingMode;
    }
    
    private Notification getCustomModeNotification(Context context){
        if (mCustomMode == null) {
            mCustomMode = new Notification();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, Settings.class), PendingIntent.FLAG_UPDATE_CURRENT);
            
            mCustomMode.icon = R.drawable.custom_notify;
            mCustomMode.setLatestEventInfo(context, 
                    context.getText(R.string.text_notification_eyesprotector),
                    context.getText(R.string.text_notification_custommode), pendingIntent);
        }
        
        return mCustomMode;
    }
    
    /**
     * Posting under the fixed ID replaces any earlier night-mode notification; cancelling when
     * none is shown has no effect.
     */
    private void notifyNightMode(Context context, boolean show) {
        if (show) {
            getNoficationManager(context).notify(NOTIFY_NIGHTMODE,
                    getNightModeNotification(context));
        } else {
            getNoficationManager(context).cancel(NOTIFY_NIGHTMODE);
        }
    }

    /**
     * Same post-or-cancel pattern as notifyNightMode, under the reading-mode ID.
     */
    private void notifyReadingMode(Context context, boolean show) {
        if (show) {
            getNoficationManager(context).notify(NOTIFY_READINGMODE,
                    getReadingModeNotification(context));
        } else {
            getNoficationManager(context).cancel(NOTIFY_READINGMODE);
        }
    }
    
    /**
     * Same post-or-cancel pattern, under the custom-mode ID.
     */
    private void notifyCustomMode(Context context, boolean show) {
        if (show) {
            getNoficationManager(context).notify(NOTIFY_CUSTOMMODE,
                    getCustomModeNotification(context));
        } else {
            getNoficationManager(context).cancel(NOTIFY_CUSTOMMODE);
        }
    }
}
