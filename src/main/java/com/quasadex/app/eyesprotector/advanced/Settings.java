/*
 * Builds a preference screen that turns a night-mode service and a shared reading/custom color
 * service on and off, and schedules night mode to start and end by alarm. Clicks land in
 * onPreferenceTreeClick, which starts or stops the matching service and records the color in use.
 * The switches are not flipped by the click itself: onPreferenceChange rejects every change, and
 * the checked state is read back from the services' static status, both on resume and when their
 * broadcasts arrive. Start and end times are stored as four-digit "HHmm" strings, and toggling the
 * timer or editing a time cancels one alarm and sets the other. The alarm manager and both pending
 * intents are cached in static fields shared by all instances.
 */
package com.quasadex.app.eyesprotector.advanced;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.widget.TimePicker;

/**
 * Registers itself both as a shared-preference listener (for the timer key) and as a
 * per-preference change listener (to veto the switches' own toggling).
 */
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
    private static final String TAG = "Settings";
    private static final boolean DEBUG = false;

    /**
     * Keys of the preferences declared in the settings XML; they also serve as storage keys in the
     * default shared preferences.
     */
    public static final String KEY_SWITCH = "settings_switch"; //总开关
    public static final String KEY_NIGHTMODE_CUSTOM = "settings_nightmode_custom";
    public static final String KEY_READINGMODE_SWITCH = "settings_readingmode";  //reading模式开关
    public static final String KEY_CUSTOMMODE_SWITCH = "settings_custommode";  //高级模式
    public static final String KEY_ADVANCED = "settings_advanced";  //高级设置
    public static final String KEY_STARTTIMER = "settings_starttime";
    public static final String KEY_ENDTIMER = "settings_endtime";
    public static final String KEY_TIMER = "settings_timer";
    public static final String KEY_BRIGHTNESS = "settings_brightness";

    /**
     * Hold the color and mode type most recently started, written just before the matching service
     * is started.
     */
    public static final String KEY_CURRENT_COLOR = "settings_currentcolor";
    public static final String KEY_CURRENT_TYPE = "settings_currenttype";

    /**
     * Extra names for intents sent to the services and to CustomEditor, which gets one of the
     * preference keys as its type.
     */
    public static final String SERVICE_INTENT_KEY_TYPE = "com.quasadex.app.eyesprotector.advanced.type";
    public static final String SERVICE_INTENT_KEY_COLOR = "com.quasadex.app.eyesprotector.advanced.color";

    /**
     * Values for the type extra and for KEY_CURRENT_TYPE; the night-mode type value is not sent
     * anywhere in this class.
     */
    public static final String SERVICE_TYPE_NIGHTMODE = "nightmode";
    public static final String SERVICE_TYPE_READING= "reading";
    public static final String SERVICE_TYPE_CUSTOM = "custom";

    public static final int DEFAULT_COLOR = 0; //默认自定义颜色为透明
    /**
     * ARGB color ints sharing the 0x99 alpha byte; the reading color is always used as is, while
     * night mode falls back to its default only when no custom color is stored.
     */
    public static final int DEFAULT_NIGHTMODE_COLOR = 0x9900080D;
    public static final int COLOR_READING = 0x99C7EDCC;

    /**
     * Broadcast actions the receiver listens for; only the night-mode action carries a status
     * extra, read with the ACTION_KEY_NIGHTMODE_STATUS name.
     */
    public static final String ACTION_UPDATE_CUSTOMMODE = "com.quasadex.app.eyesprotector.advanced.action.updatecustommode";
    public static final String ACTION_KEY_CUSTOMMODE_STATUS = "com.quasadex.app.eyesprotector.advanced.action.key.custommodestatus";

    public static final String ACTION_UPDATE_NIGHTMODE = "com.quasadex.app.eyesprotector.advanced.action.updatenightmode";
    public static final String ACTION_KEY_NIGHTMODE_STATUS = "com.quasadex.app.eyesprotector.advanced.action.key.nightmodestatus";

    private PowerManager mPowerManager;

    private Preference mNightModeCustom;  //自定义夜间模式颜色
    private CheckBoxPreference mReadingModeSwitch;
    private CheckBoxPreference mCustomModeSwitch;
    private CheckBoxPreference mSwitch;   //开关
    private CheckBoxPreference mTimer;    //夜间模式定时器开关
    private Preference mStart;    //定时开始时间
    private Preference mEnd;      //定时结束时间
    private Preference mAdvanced; //高级设置
    private Notification mSchedule;

    /**
     * Static, so a later instance reuses the cached alarm manager and pending intents instead of
     * building new ones.
     */
    private static AlarmManager mAlarmManager;
    private static PendingIntent mPendingIntentOn;
    private static PendingIntent mPendingIntentOff;

    private static int MINMUN_BACKLIGHT = 0;
    private static int MAXMUN_BACKLIGHT = 255;
    /**
     * Times use the "HHmm" form that getDate writes and getTimeSummary(String) reads, so "1900"
     * shows as 19:00 and "0600" as 06:00.
     */
    public static String DEFAULT_STARTTIME = "1900";
    public static String DEFAULT_ENDTIME = "0600";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before init looks them up by key.
        addPreferencesFromResource(R.xml.settings);
        setContentView(R.layout.activity_settings);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so changes to the timer key made while paused do not
        // reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_NIGHTMODE);
        intentFilter.addAction(ACTION_UPDATE_CUSTOMMODE);
        // Paired with the unregister in onPause; each resume registers the receiver again, and
        // each pause must balance it or unregisterReceiver throws.
        registerReceiver(mNightModeReceiver, intentFilter);

        //获取NightModeServie当前模式
        if (mSwitch != null) {
            // Broadcasts sent while paused are missed, so the switch is refreshed from the
            // service's static status on every resume.
            mSwitch.setChecked(NightModeService.getNightModeStatus());
            mSwitch.setSummary(NightModeService.getNightModeStatus() ? R.string.settings_summary_switch_enabled : R.string.settings_summary_switch_disabled);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(mNightModeReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void init() {
        mSwitch = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_SWITCH);
        mNightModeCustom = getPreferenceScreen().findPreference(KEY_NIGHTMODE_CUSTOM);
        mReadingModeSwitch = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_READINGMODE_SWITCH);
        // Reading and custom switches start from CustomModeService's status rather than from any
        // stored checkbox value, since their own change is vetoed.
        mReadingModeSwitch.setChecked(CustomModeService.getReadingModeStatus());
        mReadingModeSwitch.setSummary(CustomModeService.getReadingModeStatus() ? R.string.settings_summary_switch_enabled : R.string.settings_summary_switch_disabled);
        mReadingModeSwitch.setOnPreferenceChangeListener(this);
        mCustomModeSwitch = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CUSTOMMODE_SWITCH);
        mCustomModeSwitch.setChecked(CustomModeService.getCustomModeStatus());
        mCustomModeSwitch.setSummary(CustomModeService.getCustomModeStatus() ? R.string.settings_summary_switch_enabled : R.string.settings_summary_switch_disabled);
        mCustomModeSwitch.setOnPreferenceChangeListener(this);

        mTimer = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_TIMER);
        // The summary follows the stored timer flag, read with a default of false.
        mTimer.setSummary(mTimer.getSharedPreferences().getBoolean(mTimer.getKey(), false) ?
                getString(R.string.settings_summary_scheduler_enable) : getString(R.string.settings_summary_scheduler_disable));

        mStart = getPreferenceScreen().findPreference(KEY_STARTTIMER);
        // Shows the saved time as "HH:mm"; a stored value that is not exactly four characters
        // gives a null summary.
        mStart.setSummary(getTimeSummary(mStart.getSharedPreferences().getString(mStart.getKey(), DEFAULT_STARTTIME)));
        mEnd = getPreferenceScreen().findPreference(KEY_ENDTIMER);
        mEnd.setSummary(getTimeSummary(mEnd.getSharedPreferences().getString(mEnd.getKey(), DEFAULT_ENDTIME)));

        mAdvanced = getPreferenceScreen().findPreference(KEY_ADVANCED);

        mSwitch.setOnPreferenceChangeListener(this);
        mStart.setOnPreferenceChangeListener(this);

        // Start and end pickers are enabled only while the timer is on, which also keeps the time
        // dialog from opening when no schedule is active.
        updateTime(mTimer.getSharedPreferences().getBoolean(mTimer.getKey(), false)); //refresh
        initAlarm();

    }

    /**
     * Fills the static cache; each getter below creates its object only when the cached field is
     * null.
     */
    private void initAlarm() {
        mAlarmManager = getAlarmManager();
        mPendingIntentOn = getNightModeOnPendingIntent();
        mPendingIntentOff = getNightModeOffPendingIntent();
    }

    private AlarmManager getAlarmManager() {
        return mAlarmManager == null ? NightModeUtils.getAlarmManager(this) : mAlarmManager;

    }

    private PendingIntent getNightModeOnPendingIntent() {
        return mPendingIntentOn == null ? NightModeUtils.getPendingIntent(this, NightModeOnService.class) : mPendingIntentOn;
    }

    private PendingIntent getNightModeOffPendingIntent() {
        return mPendingIntentOff == null ? NightModeUtils.getPendingIntent(this, NightModeOffService.class) : mPendingIntentOff;
    }

    /**
     * Schedules the next night-mode start and cancels the pending stop, so only one of the two
     * alarms is armed. Setting again with the same pending intent replaces an earlier alarm, and
     * RTC does not wake a sleeping device.
     */
    private void scheduleNightModeOn() {
        AlarmManager am = getAlarmManager();
        PendingIntent operationOn = getNightModeOnPendingIntent();
        PendingIntent operationOff = getNightModeOffPendingIntent();

        am.cancel(operationOff);

        SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
        am.set(AlarmManager.RTC, NightModeUtils.getScheduleCalendar(pres.getString(KEY_STARTTIMER, DEFAULT_STARTTIME)).getTimeInMillis(), operationOn);
    }


    /**
     * Mirror of scheduleNightModeOn: cancels the start alarm and arms the stop alarm at the saved
     * end time.
     */
    private void scheduleNightModeOff() {
        AlarmManager am = getAlarmManager();
        PendingIntent operationOn = getNightModeOnPendingIntent();
        PendingIntent operationOff = getNightModeOffPendingIntent();

        am.cancel(operationOn);
        SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
        am.set(AlarmManager.RTC, NightModeUtils.getScheduleCalendar(pres.getString(KEY_ENDTIMER, DEFAULT_ENDTIME)).getTimeInMillis(), operationOff);
    }

    private void updateTime(boolean result) {
        mStart.setEnabled(result);
        mEnd.setEnabled(result);
    }

    /**
     * Zero-pads each part to two digits, so hour 7 and minute 5 give "0705", the storage form read
     * back by getTimeSummary(String) and the picker parsing.
     */
    private String getDate(int hour, int min) {
        String sHour, sMin;
        sHour = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
        sMin = min < 10 ? "0" + String.valueOf(min) : String.valueOf(min);
        return new StringBuilder(sHour).append(sMin).toString();
    }

    private void notifySchedule(boolean result) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the timer key is handled, so other saved keys, including the times written by the
        // picker, do not trigger rescheduling here.
        if (key.equals(KEY_TIMER)) {
            // Default true here differs from the false default used for the summary just below.
            boolean result = sharedPreferences.getBoolean(key, true);
            updateTime(result);
            mTimer.setSummary(sharedPreferences.getBoolean(mTimer.getKey(), false) ?
                    getString(R.string.settings_summary_scheduler_enable) : getString(R.string.settings_summary_scheduler_disable));
            notifySchedule(result);

            // With the timer on, only the next transition is armed: a stop if night mode is
            // already running, otherwise a start.
            boolean bOn = NightModeService.getNightModeStatus();
            if (result) {
                if (bOn) {
                    scheduleNightModeOff();
                } else {
                    scheduleNightModeOn();
                }
            } else {
                // Turning the timer off cancels both alarms, whichever one was pending.
                AlarmManager am = getAlarmManager();
                am.cancel(getNightModeOnPendingIntent());
                am.cancel(getNightModeOffPendingIntent());
            }
        }
    }

    @Override  //该方法被调用时，对应的SharedPreferences的值还没有更新
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Attached to the three mode switches and the start-time preference; returning false keeps
        // the checkbox from toggling itself.
        preference.getKey();

        return false; // return true表示setChecked() false表示不setChecked() default true;
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Each branch acts on the services' current status, not on the checkbox value, which the
        // veto above leaves unchanged.
        if (preference == mSwitch) {
            Intent intent = new Intent(this, NightModeService.class);
            if (NightModeService.getNightModeStatus()) {
                stopService(intent);
            } else {
                // Uses the custom night color saved under the editor key, or the default night
                // color when none is stored, and records it as the current color before starting.
                int color = preference.getSharedPreferences().getInt(KEY_NIGHTMODE_CUSTOM, DEFAULT_NIGHTMODE_COLOR);
                preference.getEditor().putInt(KEY_CURRENT_COLOR, color).commit();
                intent.putExtra(SERVICE_INTENT_KEY_COLOR, color);
                startService(intent);
            }

        } else if (preference == mNightModeCustom) {
            Intent intent = new Intent(this, CustomEditor.class);
            intent.putExtra(SERVICE_INTENT_KEY_TYPE, KEY_NIGHTMODE_CUSTOM);
            startActivity(intent);

        } else if (preference == mReadingModeSwitch || preference == mCustomModeSwitch) {
            Intent intent = new Intent(this, CustomModeService.class);

            if (preference == mReadingModeSwitch) {
                if (CustomModeService.getReadingModeStatus()) {
                    stopService(intent);
                } else {
                    int color = COLOR_READING;
                    preference.getEditor().putInt(KEY_CURRENT_COLOR, color).commit();
                    preference.getEditor().putString(KEY_CURRENT_TYPE, SERVICE_TYPE_READING).commit();

                    intent.putExtra(SERVICE_INTENT_KEY_COLOR, color);
                    intent.putExtra(SERVICE_INTENT_KEY_TYPE, SERVICE_TYPE_READING);
                    startService(intent);
                }
            } else {
                if (CustomModeService.getCustomModeStatus()) {
                    stopService(intent);
                } else {
                    // The custom color is stored under the advanced-settings key, with 0 as the
                    // fallback.
                    int color = preference.getSharedPreferences().getInt(KEY_ADVANCED, DEFAULT_COLOR);
                    preference.getEditor().putInt(KEY_CURRENT_COLOR, color).commit();
                    preference.getEditor().putString(KEY_CURRENT_TYPE, SERVICE_TYPE_CUSTOM).commit();
                    intent.putExtra(SERVICE_INTENT_KEY_TYPE, SERVICE_TYPE_CUSTOM);
                    intent.putExtra(SERVICE_INTENT_KEY_COLOR, color);
                    startService(intent);
                }
            }

        } else if (preference == mStart || preference == mEnd) {
            int hour, min;
            String time;
            if (preference == mStart) {
                time = preference.getSharedPreferences().getString(preference.getKey(), DEFAULT_STARTTIME);
            } else {
                time = preference.getSharedPreferences().getString(preference.getKey(), DEFAULT_ENDTIME);
            }

            // Splits "HHmm": "0600" gives hour 6 and minute 0, and a value shorter than two
            // characters throws here.
            hour = Integer.valueOf(time.subSequence(0, 2).toString());
            min = Integer.valueOf(time.substring(2, time.length()).toString());

            TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Saves the new time even if it is unchanged, then rebuilds the summary from
                    // the picked numbers instead of the stored string.
                    preference.getSharedPreferences().edit().putString(preference.getKey(), getDate(hourOfDay, minute)).commit();
                    preference.setSummary(getTimeSummary(hourOfDay, minute));

                    // Reschedules only on a real change and only the alarm that is next due: a new
                    // start time matters while night mode is off, a new end time while it is on.
                    if (hour != hourOfDay || min != minute) {
                        if (preference == mStart) {  //修改starttime，restart ON挂起
                            if (!NightModeService.getNightModeStatus()) {
                                scheduleNightModeOn();
                            }
                        } else {                     //修改endttime  restart OFF提前
                            if (NightModeService.getNightModeStatus()) {
                                scheduleNightModeOff();
                            }
                        }
                    }
                }
            }, hour, min, true);
            timePicker.show();
        } else if (preference == mAdvanced) {
            Intent i = new Intent(this, CustomEditor.class);
            i.putExtra(SERVICE_INTENT_KEY_TYPE, KEY_ADVANCED);
            startActivity(i);
        }

        // Returning false leaves further click handling to the superclass.
        return false;
    }


    /**
     * Same zero-padding as getDate but with a colon, so 9 and 30 become "09:30".
     */
    private String getTimeSummary(int hourOfDay, int minute) {
        StringBuffer sb = new StringBuffer();
        if (hourOfDay < 10) {
            sb.append(0);
        }
        sb.append(hourOfDay);
        sb.append(":");
        if (minute < 10) {
            sb.append(0);
        }
        sb.append(minute);

        return sb.toString();
    }

    /**
     * Any time string not exactly four characters long yields null, which clears the summary.
     */
    private String getTimeSummary(String time) {
        if (time.length() == 4) {
            return new StringBuilder(time.substring(0, 2)).append(":").append(time.substring(2, time.length())).toString();
        }
        return null;
    }


    private BroadcastReceiver mNightModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Night-mode status comes from the broadcast extra, defaulting to off when it is
            // absent.
            if (action.equals(ACTION_UPDATE_NIGHTMODE)) {
                boolean currentStatus = intent.getBooleanExtra(ACTION_KEY_NIGHTMODE_STATUS, false);
                if (mSwitch != null) {
                    mSwitch.setChecked(currentStatus);
                    mSwitch.setSummary(currentStatus ? R.string.settings_summary_switch_enabled : R.string.settings_summary_switch_disabled);
                }
            } else if (action.equals(ACTION_UPDATE_CUSTOMMODE)) {
                // The custom-mode broadcast carries no status, so both switches are refreshed from
                // CustomModeService's static flags.
                boolean currentCM = CustomModeService.getCustomModeStatus();
                boolean currentRM = CustomModeService.getReadingModeStatus();
                if (mReadingModeSwitch != null) {
                    mReadingModeSwitch.setChecked(currentRM);
                    mReadingModeSwitch.setSummary(currentRM ? R.string.settings_summary_switch_enabled : R.string.settings_summary_switch_disabled);
                }

                if (mCustomModeSwitch != null) {
                    mCustomModeSwitch.setChecked(currentCM);
                    mCustomModeSwitch.setSummary(currentCM ? R.string.settings_summary_switch_enabled : R.string.settings_summary_switch_disabled);
                }
            }
        }
    };
}
