/*
 * Test helper that stands in for Android. It runs the starts and stops of services that the app
 * requests, fires scheduled alarms, reads the rows of the settings screen and the overlay windows,
 * and resets the app's static fields between tests. A test calls reset before building Settings,
 * tap to click a preference, and then settle to run any services the click requested. The running
 * map is the state shared between calls to settle: it holds each created service so that a second
 * start reaches the same instance.
 */
package com.quasadex.app.eyesprotector.advanced;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part where Robolectric leaves it to the tests (running and stopping the services
 * that the app asks for, firing alarms), reads what the app shows, and clears the app's statics,
 * which outlive one test inside Robolectric's sandbox.
 */
final class Host {
    /**
     * Keyed by the service's class name; an entry lives from the first start until the service
     * stops itself or is stopped.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() throws Exception {
        // Every named field must exist as a static field, or getDeclaredField throws and the test
        // fails in setUp; the null receiver in set works only for statics.
        running.clear();
        set(Settings.class, "mAlarmManager", null);
        set(Settings.class, "mPendingIntentOn", null);
        set(Settings.class, "mPendingIntentOff", null);
        set(NightModeService.class, "mState", NightModeService.NIGHTMODE_STATE_OFF);
        set(NightModeService.class, "mPendingIntentOn", null);
        set(NightModeService.class, "mPendingIntentOff", null);
        set(CustomModeService.class, "mState", CustomModeService.CUSTOMMODE_STATE_OFF);
        set(CustomModeService.class, "mType", CustomModeService.MODE_TYPE.MODE_UNKNOWN);
        set(EyesProtectorReceiver.class, "mNotificationManager", null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Each row of the settings screen as shown: "title | summary". */
    static List<String> rows(Settings settings) {
        List<String> rows = new ArrayList<>();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Passing null as the convertView makes the adapter inflate a fresh row for each
            // position, so no row shows another row's text.
            View row = list.getAdapter().getView(i, null, list);
            TextView summary = row.findViewById(android.R.id.summary);
            // A hidden summary is shown as empty, so a row reads like "Night mode colour | ".
            rows.add(((TextView) row.findViewById(android.R.id.title)).getText() + " | "
                    + (summary.getVisibility() == View.VISIBLE ? summary.getText() : ""));
        }
        return rows;
    }

    /** Clicks the row of the preference with this key, as a user does. */
    static void tap(Settings settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Every item in the list is cast to Preference, so the screen must hold nothing else;
            // the click goes through performItemClick, as a real tap would.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each start and stop of a service that the app asked for, until none is left. */
    static void settle() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // Loops until one pass finds neither a start nor a stop, because a running service can
        // request further starts or stops.
        for (boolean busy = true; busy; ) {
            // Idling first lets work posted by the previous pass run before the queues are read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadow.getNextStartedService();
            Intent stop = shadow.getNextStoppedService();
            if (start != null) {
                ServiceController<? extends Service> service = running.get(start.getComponent().getClassName());
                // Only the first start creates the service; later starts reuse the controller,
                // much as Android keeps one instance alive.
                if (service == null) {
                    service = Robolectric.buildService(serviceClass(start), start).create();
                    running.put(start.getComponent().getClassName(), service);
                }
                service.withIntent(start).startCommand(0, 1);
                // A service that called stopSelf is destroyed and forgotten, so the next start
                // creates a fresh one.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    running.remove(start.getComponent().getClassName()).destroy();
                }
            }
            // A stop for a service that is not running is dropped.
            if (stop != null && running.containsKey(stop.getComponent().getClassName())) {
                running.remove(stop.getComponent().getClassName()).destroy();
            }
            busy = start != null || stop != null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Fails the test if the intent names a class that cannot be loaded.
            throw new AssertionError(e);
        }
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The pending alarms as "service@HH:mm". */
    static List<String> pendingAlarms() {
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // getShortClassName gives ".NightModeOnService" for a class in the package, and
            // substring(1) drops the dot; %tR formats the trigger time as HH:mm in the default
            // zone, for example "NightModeOnService@19:00".
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName().substring(1)
                    + String.format("@%tR", alarm.getTriggerAtMs()));
        }
        return alarms;
    }

    /** Delivers the one pending alarm, as Android does when its time comes. */
    static void fireAlarm() {
        // Requiring exactly one alarm makes a test fail if the app left two alarms armed, or none.
        assertEquals(1, alarms().getScheduledAlarms().size());
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        // The alarm only queues a service start, so settle is needed to run it.
        settle();
    }

    /** The colours of the full-screen overlays on the screen. */
    static List<Integer> overlays() {
        List<Integer> colours = new ArrayList<>();
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only TYPE_SYSTEM_OVERLAY windows count, and each one is assumed to have a
            // ColorDrawable background.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                colours.add(((ColorDrawable) view.getBackground()).getColor());
            }
        }
        return colours;
    }
}
