/*
 * One-shot service: on creation it stops NightModeService if that service reports its state as on,
 * then stops itself. Starting it therefore only turns night mode off and leaves nothing running.
 */
package com.quasadex.app.eyesprotector.advanced;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NightModeOffService extends Service {
    private static final String TAG = "NightModeOffService";
    private static final boolean DEBUG = BuildConfig.DEBUG;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        if (NightModeService.getNightMode() == NightModeService.NIGHTMODE_STATE_ON) {
            Intent intent = new Intent(this, NightModeService.class);
            stopService(intent);
        }
        
        stopSelf();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
