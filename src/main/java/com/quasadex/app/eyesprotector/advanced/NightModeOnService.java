/*
 * One-shot service that the receiver's boot alarm starts. If night mode is off, it starts
 * NightModeService with the night-mode color from default preferences, or the default color, and
 * then always stops itself.
 */
package com.quasadex.app.eyesprotector.advanced;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class NightModeOnService extends Service {
    private static final String TAG = "NightModeOnService";
    private static final boolean DEBUG = BuildConfig.DEBUG;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // This check keeps a night mode that is already running from being started again with a
        // newly read color.
        if (NightModeService.getNightMode() == NightModeService.NIGHTMODE_STATE_OFF) {
            SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
            Intent intent = new Intent(this, NightModeService.class);
            intent.putExtra("com.quasadex.app.eyesprotector.advanced.color", pres.getInt(
                    "settings_nightmode_custom", Settings.DEFAULT_NIGHTMODE_COLOR));
            startService(intent);
        }
        
        stopSelf();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
