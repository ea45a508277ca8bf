/*
 * Drives Main3Activity's three tabbed grids under Robolectric: configured apps (type 0), user apps
 * (type 1) and system apps (type 2), each found by its fragment's "type" argument. Helpers install
 * apps through TestApps under "com.ex." plus the lowercased label and store configs in ConfigStore
 * under that same package. Other helpers lay out a tab's grid at 480 px and then read, tap or
 * long-press its child rows. ConfigStore, AppListManager's lists, the selection flag and the
 * pending shortcuts are all static, so reset clears them before each test. Queued main-looper work
 * runs only when idle is called.
 */
package com.elmelix.silentlauncher;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.elmelix.silentlauncher.apps.*;
import com.elmelix.silentlauncher.data.*;
import com.elmelix.silentlauncher.launch.PrefsHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** The launcher screen's lists, taps, selection, sort, refresh and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Statics outlive a test, so the config map, the three tabs' cached lists, selection mode
        // and pending shortcuts are emptied and every test starts from nothing.
        ConfigStore.getAll().clear();
        for (int i = 0; i < 3; i++) AppListManager.setList(i, null);
        Main3Activity.AppListFragment.selectionMode = false;
        ShortcutCreator.pendingShortcuts = null;
    }

    static void install(String... labels) {
        // Only the label Camera is installed as a system app, so it alone is expected in tab 2.
        for (String label : labels) TestApps.install("com.ex." + label.toLowerCase(), label, label.equals("Camera"));
    }

    /** A non-default config (music on). */
    static ConfigData config(String label, String group) {
        ConfigData cd = new ConfigData();
        // The package follows install's naming rule, so the config attaches to the installed app
        // with the same label.
        String pkg = cd.packName = "com.ex." + label.toLowerCase();
        cd.appOrgName = label;
        cd.isMusic = true;
        cd.groupId = group;
        ConfigStore.putConfig(pkg, cd);
        return cd;
    }

    static void idle() {
        // Robolectric queues main-looper posts; this runs everything due now, which the tests need
        // after loads, clicks and results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Main3Activity start() {
        // setup runs create, start, resume and a first layout; the idle after it lets posted list
        // loading finish before any grid is read.
        Main3Activity a = Robolectric.buildActivity(Main3Activity.class).setup().get();
        idle();
        return a;
    }

    /** Shows the tab and lays out its grid. */
    static GridView grid(Main3Activity a, int type) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(type, false);
        // Fragments are matched by their "type" argument rather than by pager position; null means
        // the pager holds no fragment of that type.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("type") == type) {
                View root = f.getView();
                // An exact 480 by 480 measure and layout makes the GridView create its child rows,
                // and labels, tap and longPress read only those children, so every read goes
                // through this method first.
                int size = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
                root.measure(size, size);
                root.layout(0, 0, 480, 480);
                return root.findViewById(R.id.grid);
            }
        }
        return null;
    }

    static List<String> labels(GridView grid) {
        List<String> out = new ArrayList<>();
        // Only laid-out children are read, so a row falling outside the 480 px square would be
        // missing from the list.
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return out;
    }

    static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list, for comparing sets whose order the code does
        // not fix.
        Collections.sort(list);
        return list;
    }

    static void tap(GridView grid, int pos) {
        // Passes the position as the row id as well; the first test asserts that the id at
        // position 0 is 0.
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
    }

    static void longPress(GridView grid, int pos) {
        // Calls the long-click listener directly rather than simulating a held touch, so no press
        // timing is involved.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
    }

    static Bitmap image(View row, int id) {
        // Throws ClassCastException when the view's drawable is not a BitmapDrawable, which the
        // badge and icon checks rely on.
        return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void threeTabsWithGroupsBadgesAndGreyFrozenIcons() {
        // Notes goes to the user tab, Camera to the system tab, Alpha and Beta share group Work,
        // and Ice becomes a frozen config with no group.
        install("Notes", "Camera", "Alpha", "Beta", "Ice");
        // a styled label is a CharSequence, not a String
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.ex.notes")
                .applicationInfo.nonLocalizedLabel = new android.text.SpannableString("Notes");
        config("Alpha", "Work");
        config("Beta", "Work");
        config("Ice", null).isFreeze = true;
        // Saving and then clearing the map makes the activity read the configs back from storage
        // instead of from memory.
        ConfigStore.save(context);
        ConfigStore.getAll().clear();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        // Hiding a package needs the admin component as device owner; a hidden Ice is the state a
        // frozen app is in.
        shadowOf(dpm).setDeviceOwner(DAReceiver.getAdminComponent(context));
        dpm.setApplicationHidden(DAReceiver.getAdminComponent(context), "com.ex.ice", true);

        Main3Activity a = start();
        // Labels of five letters or more are expected cut to three letters plus an ellipsis;
        // four-letter labels stay whole elsewhere.
        assertEquals(asList("Not..."), labels(grid(a, 1)));
        assertEquals(asList("Cam..."), labels(grid(a, 2)));
        GridView configured = grid(a, 0);
        // Two items, not three, because Alpha and Beta collapse into a single group item.
        assertEquals(2, configured.getChildCount());
        assertEquals(0, configured.getItemIdAtPosition(0));
        for (int i = 0; i < 2; i++) {
            AppInfo item = (AppInfo) configured.getItemAtPosition(i);
            View row = configured.getChildAt(i);
            if (item.hasChildren()) {
                // one group item: both children, its 2x2 icon, one child-count badge
                assertEquals(asList("com.ex.alpha", "com.ex.beta"), sorted(item.getPackageNames()));
                assertEquals("Work", item.getName());
                // Badge bitmaps are expected to be 50 px wide per badge: one badge gives 50, the
                // frozen app's two badges give 100.
                assertEquals(50, image(row, R.id.badge).getWidth());
                assertSame(item.getIcon(), image(row, R.id.icon));
            } else {
                // frozen: badges F and M, and a grey copy in place of its icon
                assertEquals("Ice", item.getName());
                assertEquals(100, image(row, R.id.badge).getWidth());
                assertNotSame(item.getIcon(), image(row, R.id.icon));
            }
        }
    }

    @Test
    public void tapOpensOneLongPressSelectsSeveral() {
        // Maps and Notes fill the user tab, while Alpha and Beta form the only item in the
        // configured tab.
        install("Maps", "Notes", "Alpha", "Beta");
        config("Alpha", "Work");
        config("Beta", "Work");
        Main3Activity a = start();
        tap(grid(a, 0), 0);
        // Tapping a group opens ConfigsActivity for a result, carrying the tab type and every
        // package of the group in the "position" extra.
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ConfigsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("type", -1));
        assertEquals(asList("com.ex.alpha", "com.ex.beta"), sorted(open.getStringArrayListExtra("position")));

        // A long press turns on the shared selection mode and checks the pressed row; every other
        // row then shows its checkbox.
        longPress(grid(a, 1), 0);
        assertTrue(Main3Activity.AppListFragment.selectionMode);
        // The grid is laid out again so that its rows are rebuilt with the new selection state.
        GridView user = grid(a, 1);
        assertTrue(((CheckBox) user.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
        assertEquals(View.VISIBLE, user.getChildAt(1).findViewById(R.id.checkBox).getVisibility());
        // In selection mode a tap adds the row to the selection instead of opening it.
        tap(user, 1);
        shadowOf(a).clickMenuItem(R.id.open_selected);
        open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(1, open.getIntExtra("type", -1));
        // The selection is sent in the order the rows were picked, and sending it leaves selection
        // mode.
        assertEquals(asList("com.ex.maps", "com.ex.notes"), open.getStringArrayListExtra("position"));
        assertFalse(Main3Activity.AppListFragment.selectionMode);
    }

    @Test
    public void sortKeptWithSaveSortType() {
        // Bee is installed before Ant, so install order and label order differ.
        TestApps.install("com.x.one", "Bee", false);
        TestApps.install("com.y.two", "Ant", false);
        Main3Activity a = start();
        shadowOf(a).clickMenuItem(R.id.sort_by_label);
        assertEquals(asList("Ant", "Bee"), labels(grid(a, 1)));
        shadowOf(a).clickMenuItem(R.id.sort_by_order);
        // sort_by_order brings back install order.
        assertEquals(asList("Bee", "Ant"), labels(grid(a, 1)));

        shadowOf(a).clickMenuItem(R.id.sort_by_label);
        // A fresh activity falls back to install order even though label sort was the last one
        // picked.
        assertEquals(asList("Bee", "Ant"), labels(grid(start(), 1)));
        PrefsHelper.putBoolean(context, "saveSortType", true);
        // With saveSortType on, the last picked sort, by label, is applied when the activity
        // starts.
        assertEquals(asList("Ant", "Bee"), labels(grid(start(), 1)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pull-down's spinner runs on real draws
    public void refreshOnResult9AndRootFreeze() throws Exception {
        // The flag is static, so it is set before start and switched back at the end of the test.
        ShadowView.setUseRealDrawTraversals(true);
        install("Notes");
        Main3Activity a = start();
        // Tapping a user app opens a screen for a result; its intent is kept so the result can be
        // answered.
        tap(grid(a, 1), 0);
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        install("Maps");
        config("Notes", null);
        ConfigStore.save(context);
        ConfigStore.getAll().clear();
        // Result code 9 makes the activity reload: Maps appears in the user tab, and Notes, now
        // configured and read back from storage, moves to the configured tab.
        shadowOf(a).receiveResult(open, 9, null);
        assertEquals(asList("Maps"), labels(grid(a, 1)));
        assertEquals(asList("Not..."), labels(grid(a, 0)));

        install("Cal");
        // Both log files are deleted first, so the log read below holds only the command written
        // by this freeze.
        File log = new File("target/su.log");
        log.delete();
        new File("target/su.log.fail").delete();
        FreezeManager.freezeApps((Context) a, new ArrayList<>(asList("com.ex.maps")));
        // Freezing finishes off the main thread, so the test polls up to 100 times at 50 ms, about
        // 5 s, idling the looper each time until the user grid shows both Cal and Maps.
        for (int i = 0; i < 100 && grid(a, 1).getChildCount() < 2; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(asList("Cal", "Maps"), sorted(labels(grid(a, 1))));
        assertEquals(asList("pm disable com.ex.maps"), Files.readAllLines(log.toPath()));

        // a restore saves new configs: pulling a tab's grid down shows them
        config("Cal", null);
        ConfigStore.save(context);
        // The grid's parent is the SwipeRefreshLayout that handles the pull-down.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) grid(a, 0).getParent();
        long t = SystemClock.uptimeMillis();
        // A down at y 20, moves in 20 px steps to 460 and an up form one full pull-down gesture;
        // all events share a single timestamp.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 20, 0));
        for (int y = 40; y <= 460; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 240, 460, 0));
        // One simulated second lets the refresh finish and the spinner stop, after which the newly
        // saved Cal config shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(asList("Cal", "Not..."), sorted(labels(grid(a, 0))));
        assertFalse(swipe.isRefreshing());
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void settingsMenuOpensTheSettingsScreen() {
        Main3Activity a = start();
        shadowOf(a).clickMenuItem(R.id.settings);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The started intent is built into a SettingsActivity, which must have placed its fragment
        // in the content view.
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class, next).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content));
    }
}
