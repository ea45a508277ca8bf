/*
 * Drives the freeze-all and unfreeze-all shortcuts, single shortcut taps and FreezeManager along
 * two routes: the DevicePolicyManager shadow when the app is device owner, and su otherwise. Each
 * command line sent to su is read back from the file named by SU_LOG. Every test installs and
 * configures A to D, with C set apart, and waits for root work on AsyncTask's serial executor.
 */
package com.elmelix.silentlauncher;

import static com.elmelix.silentlauncher.ShortcutLaunchTest.config;
import static com.elmelix.silentlauncher.ShortcutLaunchTest.open;
import static com.elmelix.silentlauncher.ShortcutLaunchTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.GridView;

import com.elmelix.silentlauncher.apps.ConfigStore;
import com.elmelix.silentlauncher.apps.FreezeManager;
import com.elmelix.silentlauncher.apps.ShortcutCreator;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.launch.log.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The "true"/"false" shortcuts and FreezeManager as device owner and through su. */
@RunWith(RobolectricTestRunner.class)
public class FreezeShortcutTest {
    static final String A = "com.example.a", B = "com.example.b", C = "com.example.c", D = "com.example.d";
    static final File SU_LOG = new File(System.getenv("SU_LOG"));
    /**
     * While this file exists the su commands fail, which the root-failure test relies on.
     */
    static final File SU_FAIL = new File(SU_LOG.getPath() + ".fail");
    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = DAReceiver.getAdminComponent(app);
        ConfigStore.getAll().clear();
        Logger.setEnabled(app, false);
        SU_LOG.delete();
        SU_FAIL.delete();
        for (String pkg : new String[]{A, B, C, D}) {
            TestApps.install(pkg, pkg, false);
            // C is configured with false and is left out of every freeze-all and unfreeze-all
            // below.
            config(pkg, !pkg.equals(C));
        }
    }

    /** Pins the "true"/"false" shortcut through ShortcutCreator and opens it. */
    private void tapAll(String value) {
        // showConfirm must accept the value before the shortcut it pins is opened.
        assertTrue(ShortcutCreator.showConfirm(Robolectric.buildActivity(Activity.class).setup().get(), value, value));
        open(value);
    }

    private void freezeByRoot(String pkg) {
        // Puts the package in the disabled state directly, so it counts as already frozen without
        // any su line being written.
        app.getPackageManager().setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
    }

    private static List<String> suLines() throws Exception {
        return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : Collections.<String>emptyList();
    }

    /** RootChecker runs on AsyncTask's serial executor: wait for it, then run its callback. */
    private static void awaitRootCheck() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after every task
        // queued before it. Idling the main looper then delivers their callbacks.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freezeAllAndUnfreezeAllShortcutsAsDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin);
        long before = System.currentTimeMillis();
        tapAll("true");
        for (String pkg : new String[]{A, B, D}) {
            assertTrue(pkg, dpm.isApplicationHidden(admin, pkg));
            // Each frozen app's freeze time is stored under its package name and is no older than
            // the start of the test.
            assertTrue(pkg, PrefsHelper.getLong(app, pkg, 0) >= before);
        }
        assertFalse(dpm.isApplicationHidden(admin, C));
        assertEquals(0, PrefsHelper.getLong(app, C, 0));
        assertEquals("已经执行完毕!", ShadowToast.getTextOfLatestToast());

        // A second freeze-all finds nothing left to freeze and shows the all-frozen message.
        tapAll("true");
        assertEquals(app.getString(R.string.all_freezed), ShadowToast.getTextOfLatestToast());

        tapAll("false");
        for (String pkg : new String[]{A, B, D}) {
            assertFalse(pkg, dpm.isApplicationHidden(admin, pkg));
            assertTrue(app.getPackageManager().getLaunchIntentForPackage(pkg) != null);
        }
    }

    @Test
    public void rootPathSendsPmLinesOnlyForAppsInTheOtherState() throws Exception {
        freezeByRoot(D);
        tapAll("true");
        awaitRootCheck();
        List<String> lines = suLines();
        // Sorted because the test does not fix the order of the su lines.
        Collections.sort(lines);
        // D is already disabled, so only A and B get pm disable.
        assertEquals(List.of("pm disable " + A, "pm disable " + B), lines);

        SU_LOG.delete();
        tapAll("false");
        // Writing su lines leaves the package manager state unchanged, so A and B still count as
        // enabled and only D is enabled again.
        assertEquals(List.of("pm enable " + D), suLines());

        SU_LOG.delete();
        // A single tap on frozen D also enables it through su.
        tap(D);
        assertTrue(suLines().contains("pm enable " + D));
    }

    @Test
    public void failingSuShowsTheRootFailedToast() throws Exception {
        String failed = app.getString(R.string.root_command_failed);
        // While the fail file exists, both freeze-all and a single tap show root_command_failed.
        SU_FAIL.createNewFile();
        freezeByRoot(D);
        tapAll("true");
        awaitRootCheck();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        tap(D);
        assertTrue(ShadowToast.showedToast(failed));
    }

    @Test
    public void rootCheckerCallbackRefreshesMain3Activity() throws Exception {
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        // Fragment 1 holds the grid whose adapter count the callback should refresh.
        GridView grid = main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.grid);
        int before = grid.getAdapter().getCount();
        TestApps.install("com.example.e", "E", false);

        ArrayList<String> apps = new ArrayList<>(List.of(A));
        FreezeManager.freezeApps((Context) main, apps);
        awaitRootCheck();
        assertEquals(List.of("pm disable " + A), suLines());
        // E, installed after the screen was built, appears only once the root-check callback has
        // refreshed the grid.
        assertEquals(before + 1, grid.getAdapter().getCount());
    }

    @Test
    public void deviceOwnerLaunchRunsTheTestNetCycleAfter48Hours() {
        shadowOf(dpm).setDeviceOwner(admin);
        // Logging is on so that the testNet message reaches ShadowLog; otherwise Logger drops
        // non-error output.
        Logger.setEnabled(app, true);
        long hour = 3600000L;
        // Three cases: 49 hours frozen with testNet on cycles, 47 hours does not, and 49 hours
        // with testNet off does not. The cycle therefore needs both an age between 47 and 49 hours
        // or more and the setting.
        long[] frozenAgo = {49 * hour, 47 * hour, 49 * hour};
        boolean[] testNet = {true, true, false};
        for (int i = 0; i < 3; i++) {
            ShadowLog.clear();
            dpm.setApplicationHidden(admin, D, true);
            // D's stored freeze time is set back by the case's age, and testNet is written in the
            // same commit.
            PrefsHelper.getEditor(app).putLong(D, System.currentTimeMillis() - frozenAgo[i])
                    .putBoolean("testNet", testNet[i]).commit();
            tap(D);
            assertFalse(dpm.isApplicationHidden(admin, D));
            boolean cycled = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LaunchIconUtils.LOG_TAG)) {
                cycled |= item.msg.equals("testNet " + D);
            }
            assertEquals("case " + i, i == 0, cycled);
        }
    }

    @Test
    public void deviceOwnerUnhideFailureShowsToastAndDoesNotLaunch() {
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.setApplicationHidden(admin, D, true);
        // Makes unhiding D fail, so the launch must stop at the failure toast and start nothing.
        shadowOf(dpm).failSetApplicationHiddenFor(List.of(D));
        ShortcutActivity activity = tap(D);
        assertEquals(app.getString(R.string.freezed_failure_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
