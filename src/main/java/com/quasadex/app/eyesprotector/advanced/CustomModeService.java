/*
 * Shows a full-screen overlay tinted with one color, for either the "reading" or the "custom"
 * mode. onStartCommand takes the color and type from the intent, or from a preferences file when
 * the service is restarted with a null intent. It then rebuilds the overlay and broadcasts the
 * custom-mode update action with status true. onDestroy removes the overlay, resets the state and
 * broadcasts false. State and type are kept in static fields so other components, such as the
 * receiver, can query the status methods without binding.
 */
package com.quasadex.app.eyesprotector.advanced;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class CustomModeService extends Service {
    private static final String TAG = "CustomModeService";
    private static final boolean DEBUG = BuildConfig.DEBUG;
    
    public static final int CUSTOMMODE_STATE_ON = 0;
    public static final int CUSTOMMODE_STATE_OFF = 1;
    
    /**
     * Static, so its value outlives service instances within the process; onCreate sets ON and
     * onDestroy sets OFF.
     */
    private static int mState = CUSTOMMODE_STATE_OFF;
    
    private static MODE_TYPE mType = MODE_TYPE.MODE_UNKNOWN;
    
    private View mView;
    private WindowManager.LayoutParams mParams;
    /**
     * Static color for the next createView; setViewColor does not change it.
     */
    private static int mColor = 0;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * The layout params are built once and kept. The view is rebuilt whenever destoryView has
     * cleared it. The overlay fills the screen, lets touches pass through and never takes focus.
     * RGBA_8888 lets the alpha in mColor show the screen beneath.
     */
    private void createView() {
        WindowManager wm = (WindowManager) getApplication().getSystemService(
                Context.WINDOW_SERVICE);
        
        if (mParams == null) {
            mParams = new WindowManager.LayoutParams();
            mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mParams.format = PixelFormat.RGBA_8888;
            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            mParams.x = 0;
            mParams.y = 0;
            mParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        
        if (mView == null) {
            mView = new View(getApplicationContext());
            mView.setFocusable(false);
            mView.setFocusableInTouchMode(false);
        }
        
        mView.setBackgroundColor(mColor);
        wm.addView(mView, mParams);
    }
    
    /**
     * Does nothing when there is no overlay. Clearing mView makes the next createView build a new
     * view.
     */
    private void destoryView() {
        if (mView != null) {
            WindowManager wm = (WindowManager) getApplication().getSystemService(
                    Context.WINDOW_SERVICE);
            wm.removeView(mView);
            mView = null;
        }
    }
    
    private static void setMode(int mode) {
        mState = mode;
    }
    
    private static void setType(MODE_TYPE type) {
        mType = type;
    }
    
    private static int getMode() {
        return mState;
    }
    
    /**
     * True only while the state is ON and the last start carried type "reading". Between onCreate
     * and onStartCommand the type still holds its earlier value.
     */
    public static boolean getReadingModeStatus() {
        return ((CustomModeService.getMode() == CUSTOMMODE_STATE_ON)
                && (mType == MODE_TYPE.MODE_READING));
    }
    
    public static boolean getCustomModeStatus() {
        return (CustomModeService.getMode() == CUSTOMMODE_STATE_ON) 
                && (mType == MODE_TYPE.MODE_CUSTOM);
    }
    /**
     * Recolors the live overlay in place and does nothing when there is none.
     */
    public void setViewColor(int color) {
        if (mView != null) {
            mView.setBackgroundColor(color);
        }
    }

    @Override
    public void onCreate() {
        setMode(CUSTOMMODE_STATE_ON);
    }
    
    @Override
    public void onDestroy() {
        // The overlay and static state are reset before the broadcast, so the receiver finds both
        // status queries false and cancels both notifications.
        destoryView();
        setMode(CUSTOMMODE_STATE_OFF);
        setType(MODE_TYPE.MODE_UNKNOWN);
        Intent intent = new Intent();
        intent.setAction("com.quasadex.app.eyesprotector.advanced.action.updatecustommode");
        intent.putExtra("com.quasadex.app.eyesprotector.advanced.action.key.custommodestatus", false);
        sendBroadcast(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With the default result the system may restart the service after killing it and deliver
        // a null intent, which the branch below handles.
        int iResult = super.onStartCommand(intent, flags, startId);
        String type;
        if (intent == null) {
            SharedPreferences mySharedPreferences = getApplicationContext(). 
                    getSharedPreferences("com.quasadex.app.eyesprotector.advanced_preferences", Context.MODE_PRIVATE);
            mColor = mySharedPreferences.getInt(
                    "settings_currentcolor", 0);
            
            // A missing key gives "", which maps to MODE_UNKNOWN.
            type = mySharedPreferences.getString("settings_currenttype", "");
        } else {
            type = intent.getStringExtra("com.quasadex.app.eyesprotector.advanced.type");
            mColor = intent.getIntExtra("com.quasadex.app.eyesprotector.advanced.color", 0);
        }
        
        // Any other string gives MODE_UNKNOWN. The overlay is still shown, but both status queries
        // return false.
        if (type.equals("reading")) {
            mType = MODE_TYPE.MODE_READING;
        } else if (type.equals("custom")) {
            mType = MODE_TYPE.MODE_CUSTOM;
        } else {
            mType = MODE_TYPE.MODE_UNKNOWN;
        }
        // Removing before adding means a repeated start replaces the overlay rather than stacking
        // a second one.
        destoryView();
        createView();
        
        Intent newintent = new Intent();
        newintent.setAction("com.quasadex.app.eyesprotector.advanced.action.updatecustommode");
        newintent.putExtra("com.quasadex.app.eyesprotector.advanced.action.key.custommodestatus", true);
        sendBroadcast(newintent);
        return iResult;
    }
    
    public enum MODE_TYPE {
        MODE_READING,
        MODE_CUSTOM,
        MODE_UNKNOWN,
    };
    
}
