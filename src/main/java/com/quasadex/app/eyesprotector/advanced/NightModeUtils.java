/*
 * Alarm helpers: they fetch the AlarmManager, build a PendingIntent that starts a given service
 * class, and work out the next time an "HHmm" time of day comes round.
 */
package com.quasadex.app.eyesprotector.advanced;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NightModeUtils {
	
	private final static String TAG = "NightModeUtils";
	private final static boolean DEBUG = false;
	
	private static long DAY_MILLISECONDS = 24*60*60*1000L;
	
	public static AlarmManager getAlarmManager(Context context){
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	public static PendingIntent getPendingIntent(Context context, Class service){
		Intent i = new Intent(context, service);
		// Request code and flags are both 0, and intents for different service classes differ by
		// component, so the on and off PendingIntents coexist.
		return PendingIntent.getService(context, 0, i, 0);
	}
	
	// time is "HHmm"; returns the next occurrence of that time, today or tomorrow.
	public static Calendar getScheduleCalendar(String time){
		Calendar currentCalendar = Calendar.getInstance();
		
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
		// Minutes come from the rest of the string, so "0730" gives 07:30. The first two
		// characters must be digits, or valueOf throws.
		tempCalendar.set(Calendar.MINUTE,Integer.valueOf(time.substring(2, time.length())));
		tempCalendar.set(Calendar.SECOND,0);
		
		// At 21:00, "2230" stays today at 22:30. At 23:00, the time has already passed, so it
		// moves to tomorrow at 22:30.
		if (currentCalendar.getTimeInMillis() > tempCalendar.getTimeInMillis() ){
			tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}	
		return tempCalendar;  
	}

}
