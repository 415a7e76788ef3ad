/*
 * Lets the user edit one ARGB color stored in default shared preferences, under the key passed in
 * the launching intent. Each channel has a seek bar and a text field that mirror each other:
 * moving a bar writes its value into the field and repaints the preview panel, while typing in a
 * field moves the bar after a range check. The menu either saves the color built from the fields
 * under the same key, or reloads the stored value (or the default) into every control. initViews
 * needs setContentView to have run first, because it looks up the views.
 */
package com.quasadex.app.eyesprotector.advanced;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

public class CustomEditor extends Activity implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "CustomEditor";
    private static final boolean DEBUG = BuildConfig.DEBUG;
    
    private static final int SAVE_ID = Menu.FIRST;
    private static final int RESTORE_ID = Menu.FIRST + 1;
    
    /**
     * Mask that keeps one 8-bit channel after shifting.
     */
    private static final int TEMPLATE_COLOR = 0xff;
    
    private SeekBar mBarAlpha;
    private SeekBar mBarRed;
    private SeekBar mBarGreen;
    private SeekBar mBarBlue;
    
    private EditText mTextAlpha;
    private EditText mTextRed;
    private EditText mTextGreen;
    private EditText mTextBlue;
    
    private RelativeLayout mTest;
    
    /**
     * Static, so it is set again on each onCreate to match the key in mType; it is the fallback
     * when nothing is stored.
     */
    private static int DEFAULT_COLOR = Settings.DEFAULT_COLOR;
    
    /**
     * Preference key of the color being edited; onCreate always replaces this initial value with
     * the intent extra.
     */
    private String mType = "settings_advanced";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The launching intent must carry this extra; without it mType is null and the equals call
        // below throws.
        mType = intent.getStringExtra("com.quasadex.app.eyesprotector.advanced.type");
        if (mType.equals("settings_nightmode_custom")) {
            DEFAULT_COLOR = Settings.DEFAULT_NIGHTMODE_COLOR;
        } else {
            DEFAULT_COLOR = Settings.DEFAULT_COLOR;
        }
        setContentView(R.layout.activity_custom_editor);
        initViews();
    }
    
    private void initViews() {
        SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
        // A key that has never been saved reads as the DEFAULT_COLOR chosen in onCreate.
        int color = pres.getInt(mType, DEFAULT_COLOR);
        
        mTest = (RelativeLayout)findViewById(R.id.editor_test);
        mTest.setBackgroundColor(color);
        
        mTextAlpha = (EditText)findViewById(R.id.editor_editor_alpha);
        mTextRed = (EditText)findViewById(R.id.editor_editor_red);
        mTextGreen = (EditText)findViewById(R.id.editor_editor_green);
        mTextBlue = (EditText)findViewById(R.id.editor_editor_blue);
        
        mBarAlpha = (SeekBar)findViewById(R.id.editor_seekBar_alpha);
        mBarRed = (SeekBar)findViewById(R.id.editor_seekBar_red);
        mBarGreen = (SeekBar)findViewById(R.id.editor_seekBar_green);
        mBarBlue = (SeekBar)findViewById(R.id.editor_seekBar_blue);
        
        // All four bars share this activity as their listener; onProgressChanged tells them apart
        // by comparing against each field.
        mBarAlpha.setOnSeekBarChangeListener(this);
        mBarRed.setOnSeekBarChangeListener(this);
        mBarGreen.setOnSeekBarChangeListener(this);
        mBarBlue.setOnSeekBarChangeListener(this);
        
        // Each field's watcher passes the finished text and its own bar to processInputValue.
        mTextAlpha.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                processInputValue(mBarAlpha,s);
            }
        });
        
        mTextRed.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                processInputValue(mBarRed,s);
            }
        });
        
        mTextGreen.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                processInputValue(mBarGreen,s);
            }
        });
        
        mTextBlue.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                processInputValue(mBarBlue,s);
            }
        });
        
        // Filling the fields fires the watchers and bar callbacks while later fields may still be
        // blank, so preview repaints can fail to parse; setTestBackground ignores those failures.
        updateColors(color);
    }
    
    /**
     * Runs after every edit of a channel field. Empty text becomes "0". A value from 0 to 255
     * moves the bar, which rewrites the field and repaints the preview. For example, typing 300
     * puts the bar's current value back into the field and shows an out-of-range toast.
     * Non-numeric text only shows a toast and leaves the bar where it is. A leading minus sign
     * parses, so "-5" takes the out-of-range branch.
     */
    private void processInputValue(SeekBar bar, Editable s) {
        String color = s.toString();
        if (color.equals("")) {
            color = "0";
            // Replacing the editable re-enters this watcher with "0" before this call goes on with
            // color already set to "0".
            s.replace(0, s.length(), String.valueOf(0));
        }
        try {
            int color_value = Integer.valueOf(color);
            if (color_value >= 0 && color_value <= 255) {
                bar.setProgress(color_value);
            } else {
                // Rewriting the field re-enters the watcher with an in-range value, which sets the
                // bar to the value it already holds.
                s.replace(0, s.length(), String.valueOf(bar.getProgress()));
                Toast.makeText(this, R.string.toast_outofrange, Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.toast_invalidnumber, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Splits a packed 0xAARRGGBB int into channels. For example, 0x80FF4020 gives alpha 128, red
     * 255, green 64 and blue 32. The mask after the 24-bit shift drops the sign-extended bits, so
     * alpha stays within 0 to 255 when the top bit is set. Each setText already moves its bar
     * through the watcher, so the setProgress calls that follow mostly repeat the same values.
     */
    private void updateColors(int color) {
        int blue = (color)            & TEMPLATE_COLOR;
        int green = (color >> 8)      & TEMPLATE_COLOR;
        int red = (color >> 16)       & TEMPLATE_COLOR;
        int alpha = (color >> 24)     & TEMPLATE_COLOR;
        
        mTextBlue.setText(String.valueOf(blue));
        mTextGreen.setText(String.valueOf(green));
        mTextRed.setText(String.valueOf(red));
        mTextAlpha.setText(String.valueOf(alpha));
        
        mBarAlpha.setProgress(alpha);
        mBarRed.setProgress(red);
        mBarGreen.setProgress(green);
        mBarBlue.setProgress(blue);
    }
    
    /**
     * Packs the four field texts back into 0xAARRGGBB; for example, 128, 255, 64 and 32 give
     * 0x80FF4020. It does no range check of its own and depends on processInputValue keeping the
     * fields within 0 to 255. Throws NumberFormatException if any field is not an integer.
     */
    private int getTestBackground() {
        return (Integer.valueOf(mTextAlpha.getText().toString()) << 24) |
                    (Integer.valueOf(mTextRed.getText().toString()) << 16) |
                    (Integer.valueOf(mTextGreen.getText().toString()) << 8) |
                    (Integer.valueOf(mTextBlue.getText().toString()));
    }
    
    /**
     * A field that cannot be parsed, such as a blank one while updateColors runs, leaves the
     * previous preview color in place.
     */
    private void setTestBackground() {
        try {
            int color = getTestBackground();
            mTest.setBackgroundColor(color);
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem newItem = menu.add(Menu.NONE, SAVE_ID, Menu.NONE, getString(R.string.menu_item_save));
        MenuItemCompat.setShowAsAction(newItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        
        MenuItem openItem = menu.add(Menu.NONE, RESTORE_ID, Menu.NONE, getString(R.string.menu_item_restore));
        MenuItemCompat.setShowAsAction(openItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case SAVE_ID:
                // The saved color is built from the text fields, not read from the seek bars. A field
                // that is not a number rejects the save.
                int color;
                try {
                    color = getTestBackground();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, R.string.toast_invalidnumber, Toast.LENGTH_SHORT).show();
                    break;
                }
                SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
                // commit writes synchronously under mType, the same key that initViews and RESTORE
                // read.
                pres.edit().putInt(mType, color).commit();
                Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show();
                break;
            // Reloads the saved value, or the default, and discards unsaved edits; nothing is
            // written.
            case RESTORE_ID:
                SharedPreferences storedPres = PreferenceManager.getDefaultSharedPreferences(this);
                int storedColor = storedPres.getInt(mType, DEFAULT_COLOR);
                updateColors(storedColor);
                break;
            default:
                break;
        }
        // Returns false for every item, handled or not.
        return false;
    }

    /**
     * Fires for setProgress calls made by code as well as for drags, because fromUser is not
     * checked. It writes the bar's value into the matching field and puts the cursor at the end,
     * so further typing appends. Setting the field re-enters processInputValue, which sets the bar
     * to the same value, and the chain stops there.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        EditText textarea = null;
        
        if (seekBar.equals(mBarAlpha)){
            textarea = mTextAlpha;
        } else if (seekBar.equals(mBarRed)) {
            textarea = mTextRed;
        } else if (seekBar.equals(mBarGreen)) {
            textarea = mTextGreen;
        } else if (seekBar.equals(mBarBlue)) {
            textarea = mTextBlue;
        } else {
            return;
        }
        
        String str = Integer.toString(progress);
        textarea.setText(str);
        
        int selectend = str.length();
        
        //keep seek at selectend
        textarea.setSelection(selectend, selectend);
        
        setTestBackground();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        
    }
}
