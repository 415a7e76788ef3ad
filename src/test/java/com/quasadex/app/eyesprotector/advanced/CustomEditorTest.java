/*
 * Robolectric tests for CustomEditor, which is reached the way a user reaches it: a row of the
 * Settings screen is tapped, and the intent that Settings started is used to build the editor. The
 * tests check that the four channel fields, the four seek bars and the preview colour stay in
 * step. They also check that the Save menu item writes the colour to the default preferences while
 * Restore drops unsaved edits. Each test must call open before field, shown or menu, because
 * editor is null until then.
 */
package com.quasadex.app.eyesprotector.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The colour editor, opened from Settings for the night mode and the custom mode colour. */
@RunWith(RobolectricTestRunner.class)
public class CustomEditorTest {
    /**
     * Listed in alpha, red, green, blue order, so that channel index 0 to 3 follows the ARGB byte
     * order; shown() and field() depend on FIELDS and BARS lining up index for index.
     */
    private static final int[] FIELDS = {R.id.editor_editor_alpha, R.id.editor_editor_red,
            R.id.editor_editor_green, R.id.editor_editor_blue};
    private static final int[] BARS = {R.id.editor_seekBar_alpha, R.id.editor_seekBar_red,
            R.id.editor_seekBar_green, R.id.editor_seekBar_blue};
    private SharedPreferences prefs;
    private CustomEditor editor;

    @Before
    public void setUp() throws Exception {
        // Clears the app's static state first, so that a mode or alarm left over from another test
        // cannot change which colour the editor loads.
        Host.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    private void open(String key) {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Host.tap(settings, key);
        // Building from the started intent gives the editor exactly the extras Settings put in it,
        // so the key being edited comes from the tapped row and not from this test.
        editor = Robolectric.buildActivity(CustomEditor.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private EditText field(int channel) {
        return editor.findViewById(FIELDS[channel]);
    }

    /** The four fields, the four bars and the preview colour. */
    private List<Object> shown() {
        // Indices 0 to 3 hold the field texts, 4 to 7 the bar positions and 8 the preview colour,
        // which is why the tests read get(8) for the colour alone.
        List<Object> shown = new ArrayList<>();
        for (int channel = 0; channel < 4; channel++) {
            shown.add(field(channel).getText().toString());
        }
        for (int bar : BARS) {
            shown.add(((SeekBar) editor.findViewById(bar)).getProgress());
        }
        shown.add(((ColorDrawable) editor.findViewById(R.id.editor_test).getBackground()).getColor());
        return shown;
    }

    /**
     * A new menu is inflated on every call and the item is picked by its visible title, so a title
     * with no match selects nothing. Idling the main looper runs the posted work, such as the
     * toast, before the caller asserts.
     */
    private void menu(String title) {
        Menu menu = new RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                editor.onOptionsItemSelected(menu.getItem(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSavedColourIsSplitIntoChannelsAndSavedBack() {
        prefs.edit().putInt(Settings.KEY_ADVANCED, 0x80FF4020).commit();
        open(Settings.KEY_ADVANCED);
        // 0x80FF4020 splits byte by byte into 0x80=128, 0xFF=255, 0x40=64 and 0x20=32, in both the
        // fields and the bars.
        assertEquals(List.of("128", "255", "64", "32", 128, 255, 64, 32, 0x80FF4020), shown());

        ((SeekBar) editor.findViewById(R.id.editor_seekBar_blue)).setProgress(200);
        // Moving the blue bar to 200 (0xC8) also rewrites the blue field and the preview, so the
        // link from bar to field to colour runs both ways.
        assertEquals(List.of("128", "255", "64", "200", 128, 255, 64, 200, 0x80FF40C8), shown());
        menu("Save");
        assertEquals(0x80FF40C8, prefs.getInt(Settings.KEY_ADVANCED, 0));
        assertEquals("Colour saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachKeyOpensWithItsOwnDefault() {
        open(Settings.KEY_NIGHTMODE_CUSTOM);
        assertEquals(Settings.DEFAULT_NIGHTMODE_COLOR, shown().get(8));
        open(Settings.KEY_ADVANCED);
        assertEquals(0, shown().get(8));
    }

    @Test
    public void fieldsKeepToTheRangeAndRestoreDropsEdits() {
        open(Settings.KEY_NIGHTMODE_CUSTOM);
        // An out-of-range value is refused with a toast and the field returns to its old value,
        // which is why field 0 still reads "153" below.
        field(0).setText("300");
        assertEquals("Enter a value from 0 to 255", ShadowToast.getTextOfLatestToast());
        field(1).setText("");
        field(3).setText("x");
        assertEquals("Not a valid number", ShadowToast.getTextOfLatestToast());
        // The empty field counts as 0, but "x" stays as typed while its bar keeps 13 and the
        // preview keeps the default colour.
        assertEquals(List.of("153", "0", "8", "x", 153, 0, 8, 13, Settings.DEFAULT_NIGHTMODE_COLOR), shown());
        // This value is too large for an int, so Save refuses it and the key stays absent from the
        // preferences.
        field(3).setText("9999999999");
        ShadowToast.reset();
        menu("Save");
        assertEquals("Not a valid number", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(Settings.KEY_NIGHTMODE_CUSTOM));

        // Restore reloads the stored or default colour, so the invalid "x" goes back to "13".
        menu("Restore");
        assertEquals(List.of("153", "0", "8", "13", 153, 0, 8, 13, Settings.DEFAULT_NIGHTMODE_COLOR), shown());
    }
}
