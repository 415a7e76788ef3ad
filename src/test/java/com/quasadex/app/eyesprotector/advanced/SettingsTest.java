/*
 * Robolectric tests for the Settings screen and the services, alarms and receivers it drives. Each
 * test opens a fresh Settings after Host.reset, taps preferences through tap, which also runs the
 * requested services through Host.settle, and then reads the effects through Host. The effects
 * checked are the overlay colours, the checkbox states, the notifications with ids 1 to 3, and the
 * pending alarms. Only one of the night and reading modes can be on at a time, and the timer keeps
 * exactly one alarm armed for the next switch.
 */
package com.quasadex.app.eyesprotector.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.Arrays;
import java.util.List;

/** Settings and what it starts: the screen, the three modes, the timer and its times, boot, restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Settings settings;

    @Before
    public void openSettings() throws Exception {
        // Reset must come before Settings is built, so that the new screen reads its mode states
        // from cleared statics.
        Host.reset();
        settings = Robolectric.buildActivity(Settings.class).setup().get();
    }

    private void tap(String key) {
        Host.tap(settings, key);
        // Without settle, a tap would only queue a service start and no overlay or notification
        // would appear.
        Host.settle();
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
    }

    /** Which of the night (1), reading (2) and custom (3) notifications show. */
    private List<Boolean> notifications() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
        return Arrays.asList(nm.getNotification(1) != null, nm.getNotification(2) != null, nm.getNotification(3) != null);
    }

    private void save(String key, int colour) {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt(key, colour).commit();
    }

    /** Taps a running mode's checkbox: its overlay, check mark and notification go. */
    private void tapOffAndSeeItGo(String key) {
        tap(key);
        assertEquals(List.of(), Host.overlays());
        assertFalse(checked(key));
        // All three flags are false because this helper is used only after a single mode was left
        // running.
        assertEquals(List.of(false, false, false), notifications());
    }

    @Test
    public void nightModeShowsItsColourAndStopsReadingMode() {
        tap(Settings.KEY_READINGMODE_SWITCH);
        tap(Settings.KEY_SWITCH);
        assertEquals(List.of(Settings.DEFAULT_NIGHTMODE_COLOR), Host.overlays());
        assertTrue(checked(Settings.KEY_SWITCH));
        // Turning night mode on unchecks reading mode and removes its overlay, so only one colour
        // shows.
        assertFalse(checked(Settings.KEY_READINGMODE_SWITCH));
        assertEquals(List.of(true, false, false), notifications());

        tapOffAndSeeItGo(Settings.KEY_SWITCH);
    }

    @Test
    public void readingModeShowsItsColourAndStopsNightMode() {
        tap(Settings.KEY_SWITCH);
        tap(Settings.KEY_READINGMODE_SWITCH);
        assertEquals(List.of(Settings.COLOR_READING), Host.overlays());
        assertTrue(checked(Settings.KEY_READINGMODE_SWITCH));
        assertFalse(checked(Settings.KEY_SWITCH));
        assertEquals(List.of(false, true, false), notifications());

        tapOffAndSeeItGo(Settings.KEY_READINGMODE_SWITCH);
    }

    @Test
    public void customModeShowsTheSavedCustomColour() {
        save(Settings.KEY_ADVANCED, 0x40102030);
        tap(Settings.KEY_CUSTOMMODE_SWITCH);
        assertEquals(List.of(0x40102030), Host.overlays());
        assertTrue(checked(Settings.KEY_CUSTOMMODE_SWITCH));
        assertEquals(List.of(false, false, true), notifications());

        tapOffAndSeeItGo(Settings.KEY_CUSTOMMODE_SWITCH);
    }

    @Test
    public void theTimerSwitchesNightModeOnWithTheSavedColourAndOffAgain() {
        save(Settings.KEY_NIGHTMODE_CUSTOM, 0x80203040);
        tap(Settings.KEY_TIMER);
        // With night mode off, the timer arms the on alarm first; firing it shows the saved night
        // colour and arms the off alarm at the end time.
        Host.fireAlarm();
        assertEquals(List.of(0x80203040), Host.overlays());
        assertTrue(checked(Settings.KEY_SWITCH));
        assertEquals(List.of("NightModeOffService@06:00"), Host.pendingAlarms());

        // The off alarm clears the overlay and rearms the on alarm at the start time, so the cycle
        // repeats.
        Host.fireAlarm();
        assertEquals(List.of(), Host.overlays());
        assertFalse(checked(Settings.KEY_SWITCH));
        assertEquals(List.of("NightModeOnService@19:00"), Host.pendingAlarms());
    }

    @Test
    public void aRestartedServiceShowsTheLastColourAndType() {
        save(Settings.KEY_ADVANCED, 0x40102030);
        // Each time the system restarts the service without the intent that Settings gave it.
        Host.tap(settings, Settings.KEY_CUSTOMMODE_SWITCH);
        shadowOf(settings.getApplication()).clearStartedServices();
        // A null intent is what the system passes when it restarts a sticky service, so the colour
        // and type must come from saved state.
        Robolectric.buildService(CustomModeService.class).create().get().onStartCommand(null, 0, 1);
        assertEquals(List.of(0x40102030), Host.overlays());
        assertTrue(CustomModeService.getCustomModeStatus());

        Host.tap(settings, Settings.KEY_SWITCH);
        shadowOf(settings.getApplication()).clearStartedServices();
        Robolectric.buildService(NightModeService.class).create().get().onStartCommand(null, 0, 1);
        // The custom overlay stays, since nothing stopped that service, and the night overlay is
        // added beside it with its default colour.
        assertEquals(List.of(0x40102030, Settings.DEFAULT_NIGHTMODE_COLOR), Host.overlays());
    }

    /** Taps a time row, checks where its 24-hour picker opens, and sets the new time. */
    private void pickTime(String key, int hour, int minute, int newHour, int newMinute) {
        Host.tap(settings, key);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadow = shadowOf(picker);
        // The picker must open at the time that is currently stored, in 24-hour view.
        assertEquals(List.of(hour, minute, true), List.of(shadow.getHourOfDay(), shadow.getMinute(), shadow.getIs24HourView()));
        picker.updateTime(newHour, newMinute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the listener that stores the time and rearms the alarm.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScreenShowsEachSettingWithItsSummary() {
        // Eight rows in screen order; the two colour rows have no visible summary, and the
        // defaults are 19:00 and 06:00.
        assertEquals(List.of("Night mode | Off", "Night mode colour | ", "Reading mode | Off", "Custom mode | Off",
                "Custom mode colour | ", "Timer | Night mode is switched by hand", "Start time | 19:00",
                "End time | 06:00"), Host.rows(settings));
    }

    @Test
    public void theTimerArmsTheNextSwitchAndUncheckingCancelsBoth() {
        tap(Settings.KEY_TIMER);
        assertEquals("Timer | Night mode switches on and off at the set times", Host.rows(settings).get(5));
        assertEquals(List.of("NightModeOnService@19:00"), Host.pendingAlarms());
        // Turning the timer off cancels the alarm it armed, leaving none.
        tap(Settings.KEY_TIMER);
        assertEquals("Timer | Night mode is switched by hand", Host.rows(settings).get(5));
        assertEquals(List.of(), Host.pendingAlarms());

        tap(Settings.KEY_SWITCH);
        tap(Settings.KEY_TIMER);
        // With night mode already on, the timer arms the off alarm instead of the on alarm.
        assertEquals(List.of("NightModeOffService@06:00"), Host.pendingAlarms());
    }

    @Test
    public void aNewStartTimeIsStoredShownAndReArmsTheOnAlarmOnlyWhileNightModeIsOff() {
        tap(Settings.KEY_TIMER);
        pickTime(Settings.KEY_STARTTIMER, 19, 0, 20, 5);
        // The time is stored as an HHmm string, 20:05 becoming "2005", the format
        // getScheduleCalendar reads.
        assertEquals("2005", PreferenceManager.getDefaultSharedPreferences(settings).getString(Settings.KEY_STARTTIMER, null));
        assertEquals("Start time | 20:05", Host.rows(settings).get(6));
        assertEquals(List.of("NightModeOnService@20:05"), Host.pendingAlarms());

        tap(Settings.KEY_SWITCH);
        pickTime(Settings.KEY_STARTTIMER, 20, 5, 21, 0);
        // While night mode is on, the off alarm is armed, so changing the start time leaves it at
        // 06:00.
        assertEquals(List.of("NightModeOffService@06:00"), Host.pendingAlarms());
    }

    @Test
    public void aNewEndTimeReArmsTheOffAlarmWhileNightModeIsOn() {
        tap(Settings.KEY_TIMER);
        tap(Settings.KEY_SWITCH);
        pickTime(Settings.KEY_ENDTIMER, 6, 0, 7, 30);
        assertEquals("End time | 07:30", Host.rows(settings).get(7));
        assertEquals(List.of("NightModeOffService@07:30"), Host.pendingAlarms());
    }

    @Test
    public void bootArmsTheOnAlarmOnlyWhileTheTimerIsOn() {
        settings.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), Host.pendingAlarms());

        // The timer flag is written straight to the preferences, so the boot receiver reads it
        // without the screen being involved.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean(Settings.KEY_TIMER, true).commit();
        settings.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("NightModeOnService@19:00"), Host.pendingAlarms());
    }
}
