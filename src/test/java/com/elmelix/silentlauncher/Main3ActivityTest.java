/*
 * Starts Main3Activity under Robolectric with one non-system app installed and checks that the
 * user tab's grid has exactly one item, whose five-letter label is expected cut to its first three
 * letters plus an ellipsis.
 */
package com.elmelix.silentlauncher;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Main3ActivityTest {

    @Test
    public void startsAndShowsAnInstalledAppInTheUserGrid() {
        TestApps.install("com.example.notes", "Notes", false);
        Main3Activity activity = Robolectric.buildActivity(Main3Activity.class).setup().get();
        // The fragment at index 1 of the support fragment manager is the one holding the user-app
        // grid, so this relies on the pager having created its fragments in tab order.
        GridView grid = activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.grid);
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        assertEquals(1, grid.getAdapter().getCount());
        TextView label = grid.getAdapter().getView(0, null, grid).findViewById(R.id.label);
        // The adapter builds the shortened label, not the installed "Notes".
        assertEquals("Not...", label.getText().toString());
    }
}
