/*
 * Tests DshService's update flow against a local registry folder named by the DSH_REGISTRY
 * environment variable. publish writes a version folder from stubs/registry/1.0.0, with the
 * version string replaced in package.json and optional padding files. Before each test the
 * registry is reset to 1.0.0 alone and a loaded app is launched on it. The tests check the phases
 * that checkUpdate stores in shared preferences, the restart on a new version after applyUpdate
 * and ACTION_UPDATE, the ignored second request, and a failed update that keeps the running
 * version.
 */
package com.valvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runs with DSH_REGISTRY pointing at a folder that the tests publish versions into (pom.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdateTest {

    /**
     * The variable must be set, because new File(null) throws a NullPointerException when the
     * class loads.
     */
    static final File REGISTRY = new File(System.getenv("DSH_REGISTRY"));

    private AppHost host;

    /** Publishes the stand-in dsh as version v, with extra files that make its install take longer. */
    static void publish(String v, int extraFiles) throws Exception {
        File dir = new File(REGISTRY, v);
        File stub = new File("stubs/registry/1.0.0");
        TarTest.write(new File(dir, "lib/bin.js"), TarTest.read(new File(stub, "lib/bin.js")));
        TarTest.write(new File(dir, "package.json"),
                TarTest.read(new File(stub, "package.json")).replace("\"1.0.0\"", "\"" + v + "\""));
        // For example, 400 extra files gives lib/extra/0.js through 399.js, each containing "//".
        for (int i = 0; i < extraFiles; i++) TarTest.write(new File(dir, "lib/extra/" + i + ".js"), "//");
    }

    @Before
    public void launch() throws Exception {
        // Wiped and republished, so every test starts with 1.0.0 as the only and newest version.
        DshService.deleteTree(REGISTRY);
        publish("1.0.0", 0);
        RecordingWebView.SCRIPTS.clear();
        host = LaunchTest.launchLoaded();
        assertEquals("1.0.0", DshService.version());
    }

    @After
    public void closeApp() throws Exception {
        host.close();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences(DshService.PREFS, 0);
    }

    private boolean phaseIs(String phase) {
        // The stored phase must match and no update may still be running, so a phase written
        // during an update does not count.
        return phase.equals(prefs().getString(DshService.KEY_PHASE, "")) && !DshService.isUpdating();
    }

    @Test
    public void checkUpdateReportsLatestThenAvailableOnceANewerVersionIsPublished() throws Exception {
        assertTrue(host.activity.bridge.checkUpdate());
        assertTrue(host.until(() -> phaseIs("latest"), 30_000));
        // At "latest" no available version is stored.
        assertFalse(prefs().contains(DshService.KEY_AVAIL));

        publish("1.1.0", 0);
        // Cleared so that the __valvaliaUpdate calls found next come from this second check.
        RecordingWebView.SCRIPTS.clear();
        assertTrue(host.activity.bridge.checkUpdate());
        assertTrue(host.until(() -> phaseIs("available") && !RecordingWebView.calls("__valvaliaUpdate").isEmpty(), 30_000));
        assertEquals("1.1.0", prefs().getString(DshService.KEY_AVAIL, null));
        List<String> calls = RecordingWebView.calls("__valvaliaUpdate");
        // The newest __valvaliaUpdate call carries the available phase.
        assertTrue(calls.toString(), calls.get(calls.size() - 1).contains("phase:\"available\""));
        assertTrue(host.activity.bridge.updateInfo().contains("\"available\":\"1.1.0\""));
        // No banner for a found version.
        assertTrue(host.activity.pill.getVisibility() != View.VISIBLE
                || !host.activity.pill.getText().toString().contains("1.1.0"));
    }

    @Test
    public void applyUpdateInstallsTheNewVersionAndDshRestartsOnIt() throws Exception {
        publish("1.1.0", 0);
        // Kept so that the new service can be told apart from this one.
        DshService before = host.service.get();

        assertTrue(host.activity.bridge.applyUpdate());

        // The new service starts with the last run's URL until its worker clears it, so the wait
        // is for the version that the relaunch reports.
        assertTrue(host.until(() -> host.service != null && host.service.get() != before
                && "1.1.0".equals(DshService.version()) && host.service.get().currentUrl != null, 30_000));
        // The installed version is recorded in prefs and in dsh/active.json, and the page reports
        // "dsh 1.1.0".
        assertEquals("1.1.0", prefs().getString(DshService.KEY_UPDATED, null));
        assertTrue(TarTest.read(new File(host.app.getFilesDir(), "dsh/active.json")).contains("\"1.1.0\""));
        assertTrue(host.until(() -> host.page != null && host.page.contains("dsh 1.1.0"), 10_000));
    }

    @Test
    public void actionUpdateInstallsTheNewVersionAndIgnoresASecondRequestWhileItRuns() throws Exception {
        // 400 extra files make the install slow enough for a second request to arrive while the
        // first is still running.
        publish("1.1.0", 400);
        DshService svc = host.service.get();
        Intent update = new Intent(host.app, DshService.class).setAction(DshService.ACTION_UPDATE);

        // Cleared so that the error check below sees only broadcasts sent during this update.
        shadowOf(host.app).clearBroadcastIntents();
        host.service.withIntent(update).startCommand(0, 100);
        // The second start, with id 101, is sent only once the first update is running.
        assertTrue(host.until(() -> svc.updating, 30_000));
        host.service.withIntent(update).startCommand(0, 101);

        assertTrue(host.until(() -> "1.1.0".equals(DshService.version()) && host.service != null
                && host.service.get().currentUrl != null && host.page.contains("dsh 1.1.0"), 30_000));
        // Exactly one "queued" phase is posted, and the log shows that the second request was
        // ignored.
        long queued = RecordingWebView.calls("__valvaliaUpdate").stream().filter(s -> s.contains("phase:\"queued\"")).count();
        assertEquals(1, queued);
        assertTrue(DshLog.lines(500).contains("update already running, ignore"));
        // Killing dsh for the update is no failed launch: no error reaches the app.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().noneMatch(i -> i.hasExtra(DshService.EXTRA_ERROR)));
    }

    @Test
    public void aFailingUpdaterEndsInFailedAndKeepsTheCurrentVersion() throws Exception {
        // With the registry gone, the updater cannot fetch anything and fails.
        DshService.deleteTree(REGISTRY);

        assertTrue(host.activity.bridge.applyUpdate());

        assertTrue(host.until(() -> phaseIs("failed"), 30_000));
        // The pill reports that the current version was kept; the version, active.json and the dsh
        // process stay as they were.
        assertTrue(host.activity.pill.getText().toString().contains("已保持当前版本"));
        assertEquals("1.0.0", DshService.version());
        assertTrue(TarTest.read(new File(host.app.getFilesDir(), "dsh/active.json")).contains("\"1.0.0\""));
        assertTrue(host.service.get().proc.isAlive());
    }
}
