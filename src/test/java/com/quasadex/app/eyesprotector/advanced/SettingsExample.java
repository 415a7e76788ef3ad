package com.quasadex.app.eyesprotector.advanced;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens Settings as the launcher does and prints each preference row, title and summary.
 * Run it with: mvn -B -q test -Dtest=SettingsExample
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExample {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Settings settings = Robolectric.buildActivity(Settings.class, launch).setup().get();
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, settings.getListView());
            TextView title = row.findViewById(android.R.id.title);
            TextView summary = row.findViewById(android.R.id.summary);
            System.out.println(title.getText() + " | "
                    + (summary.getVisibility() == View.VISIBLE ? summary.getText() : ""));
        }
    }
}
