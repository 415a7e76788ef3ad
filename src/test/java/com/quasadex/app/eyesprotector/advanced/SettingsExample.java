/*
 * Prints each row of the Settings screen, as opened from a launcher intent, through Host.rows; it
 * makes no assertions, so it fails only if building the screen throws.
 */
package com.quasadex.app.eyesprotector.advanced;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens Settings as the launcher does and prints each preference row, title and summary.
 * Run it with: mvn -B -q test -Dtest=SettingsExample
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExample {
    @Test
    public void start() {
        // Settings receives the same action and category that a home screen launch delivers.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String row : Host.rows(Robolectric.buildActivity(Settings.class, launch).setup().get())) {
            System.out.println(row);
        }
    }
}
