/*
 * Shows a full-screen, non-touchable colored overlay while the service runs, and keeps the on/off
 * state in static fields that other classes can read. Each start command takes the color from the
 * intent, or from stored preferences when the intent is null. It then replaces any overlay this
 * instance holds, marks the state on and, when the timer preference is set, arms the end-time
 * alarm. Destruction removes the overlay, marks the state off and, with the timer set, arms the
 * next start-time alarm. Both paths broadcast the new status, and the two alarm PendingIntents are
 * cached statically.
 */
package com.quasadex.app.eyesprotector.advanced;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class NightModeService extends Service {
	private static final String TAG = "NightModeService";
	private static final boolean DEBUG = false;

	/**
	 * ON is 0 and OFF is 1, so callers must compare against these constants rather than treat the
	 * value as a boolean.
	 */
	public static final int NIGHTMODE_STATE_ON = 0;
	public static final int NIGHTMODE_STATE_OFF = 1;

	/**
	 * Null until the first start command; only this instance adds or removes it.
	 */
	private View mNightView;

	// Current night mode state, set NIGHTMODE_STATE_OFF as default.
	private static int mState = NIGHTMODE_STATE_OFF;

	// Color for night mode to show.
	private static int mColor = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * mColor must already be set, because the view's background is fixed here.
	 */
	private void createNightView() {
		WindowManager wm = (WindowManager) getApplication().getSystemService(
				Context.WINDOW_SERVICE);
		LayoutParams params = new LayoutParams();

		mNightView = new View(getApplicationContext());
		mNightView.setFocusable(false);
		mNightView.setFocusableInTouchMode(false);
		mNightView.setBackgroundColor(mColor);

		params.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
		// Not focusable and not touchable, so all input passes through to the apps beneath the
		// tint.
		params.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCHABLE
				| LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		// A format with an alpha channel lets a translucent mColor show the screen underneath.
		params.format = PixelFormat.RGBA_8888;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = 0;
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;

		wm.addView(mNightView, params);
	}

	/**
	 * Removes the view only when one was created, so a service destroyed before any start command
	 * does not touch the WindowManager.
	 */
	private void destoryNightView() {
		if (mNightView != null) {
			WindowManager wm = (WindowManager) getApplication()
					.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mNightView);
		}
	}

	private static void setNightMode(int mode) {
		mState = mode;
	}

	public static int getNightMode() {
		return mState;
	}
	
	public static boolean getNightModeStatus() {
		return (mState == NIGHTMODE_STATE_ON )? true:false;
	}

	@Override
	public void onCreate() {
		// Runs in the foreground under notification id 4, which makes the system less likely to
		// kill the service while the overlay is showing.
		startForeground(4, new Notification());
	}

	@Override
	public void onDestroy() {
		destoryNightView();
		setNightMode(NIGHTMODE_STATE_OFF);
		// After turning off, the next switch-on is armed only when the timer preference is
		// enabled.
		if (getScheduleStatus())
			scheduleNightModeOn();
		
		Intent intent = new Intent();
		intent.setAction("com.quasadex.app.eyesprotector.advanced.action.updatenightmode");
		intent.putExtra("com.quasadex.app.eyesprotector.advanced.action.key.nightmodestatus", false);
		sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// The base implementation returns a sticky mode, so the system may restart the service
		// with a null intent, which is handled below.
		int startIdResult = super.onStartCommand(intent, flags, startId);
		if (intent == null) {
			SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences(
							"com.quasadex.app.eyesprotector.advanced_preferences",
							Context.MODE_PRIVATE);
			// After such a restart, the last saved color is reused, with 0 when none is stored.
			mColor = prefs.getInt("settings_currentcolor", 0);
		} else {
			mColor = intent.getIntExtra(
					"com.quasadex.app.eyesprotector.advanced.color", 0);
		}
		// Removing before adding keeps repeated start commands from stacking several overlays.
		destoryNightView();
		createNightView();
		setNightMode(NIGHTMODE_STATE_ON);

		// Arming the off alarm also cancels any pending on alarm.
		if (getScheduleStatus() )
			scheduleNightModeOff();
		
		Intent in = new Intent();
		in.setAction("com.quasadex.app.eyesprotector.advanced.action.updatenightmode");
		in.putExtra("com.quasadex.app.eyesprotector.advanced.action.key.nightmodestatus", true);
		sendBroadcast(in);
			
		return startIdResult;
	}
	
	
	/**
	 * Created lazily and shared by every instance, so cancel calls match the alarms armed earlier.
	 */
	private static PendingIntent mPendingIntentOn = null;
	private static PendingIntent mPendingIntentOff =null;
	
	private PendingIntent getNightModeOnPendingIntent(){
		if (mPendingIntentOn == null){
			mPendingIntentOn = NightModeUtils.getPendingIntent(this, NightModeOnService.class);
		}
		return mPendingIntentOn;
	}
	
	private PendingIntent getNightModeOffPendingIntent(){
		if (mPendingIntentOff == null){
			mPendingIntentOff = NightModeUtils.getPendingIntent(this, NightModeOffService.class);
		}
		return mPendingIntentOff;
	}

	/**
	 * Cancels the off alarm, then sets an RTC alarm for the next "settings_starttime". RTC alarms
	 * do not wake the device, so a due alarm arrives when it next wakes.
	 */
	private void scheduleNightModeOn() {
		Log.d(TAG, "scheduleNightModeOn");
		AlarmManager alarm = NightModeUtils.getAlarmManager(this);
		PendingIntent pOn = getNightModeOnPendingIntent();
		PendingIntent pOff = getNightModeOffPendingIntent();
		
		alarm.cancel(pOff);

		SharedPreferences pres = PreferenceManager
				.getDefaultSharedPreferences(this);
		alarm.set(AlarmManager.RTC,
				NightModeUtils.getScheduleCalendar(
				pres.getString("settings_starttime",
						Settings.DEFAULT_STARTTIME)).getTimeInMillis(), pOn);
	}

	private void scheduleNightModeOff() {
		Log.d(TAG, "scheduleNightModeOff");
		AlarmManager alarm = NightModeUtils.getAlarmManager(this);
		PendingIntent pOn = getNightModeOnPendingIntent();
		PendingIntent pOff = getNightModeOffPendingIntent();
		
		alarm.cancel(pOn);

		SharedPreferences pres = PreferenceManager
				.getDefaultSharedPreferences(this);
		alarm.set(AlarmManager.RTC,
				NightModeUtils.getScheduleCalendar(
				pres.getString("settings_endtime",
						Settings.DEFAULT_ENDTIME)).getTimeInMillis(), pOff);
	}

	/**
	 * Cancels both the on and the off alarm.
	 */
	public void unscheduleAll() {
		Log.d(TAG, "unschedule");
		AlarmManager alarm = NightModeUtils.getAlarmManager(this);
		PendingIntent pOn = getNightModeOnPendingIntent();
		PendingIntent pOff = getNightModeOffPendingIntent();
		
		alarm.cancel(pOn);
		alarm.cancel(pOff);

	}
	
	private void unscheduleNightModeOn(){
		Log.d(TAG, "unscheduleNightModeOn");
		AlarmManager alarm = NightModeUtils.getAlarmManager(this);
		PendingIntent pOn = getNightModeOnPendingIntent();
		alarm.cancel(pOn);
	}
	
	private void uncheduleNightModeOff(){
		Log.d(TAG, "uncheduleNightModeOff");
		AlarmManager alarm = NightModeUtils.getAlarmManager(this);
		PendingIntent pOff = getNightModeOffPendingIntent();
		alarm.cancel(pOff);
	}

	private boolean getScheduleStatus() {
		SharedPreferences pres = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The timer counts as disabled when the preference is absent.
		return pres.getBoolean("settings_timer", false);
	}

}
