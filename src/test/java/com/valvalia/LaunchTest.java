package com.valvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();

    /** Launches the app and plays the host's part until the page has loaded and the boot ended. */
    static AppHost launchLoaded() throws Exception {
        AppHost host = AppHost.launch();
        assertTrue(host.until(() -> host.page != null && !host.activity.boot.isVisible(), 60_000));
        return host;
    }

    private void launchUntilLoaded() throws Exception {
        host = launchLoaded();
    }

    /** What DshService broadcast: "unpack N" for unpack progress, "phase N" for update phases. */
    private List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.hasExtra(DshService.EXTRA_PHASE)) {
                out.add(i.getStringExtra(DshService.EXTRA_PHASE) + " " + i.getIntExtra(DshService.EXTRA_PROGRESS, -1));
            } else if (i.hasExtra(DshService.EXTRA_PROGRESS)) {
                out.add("unpack " + i.getIntExtra(DshService.EXTRA_PROGRESS, -1));
            }
        }
        return out;
    }

    @After
    public void closeApp() throws Exception {
        if (host != null) host.close();
    }

    @Test
    public void launchShowsTheBootScreenAndAsksAndroidToStartDshService() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(a.boot.isVisible());
        assertEquals("正在准备…", AppHost.bootTexts(a));
        Intent start = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(DshService.class.getName(), start.getComponent().getClassName());

        // Unpack progress from the service reaches the bar, the pill and the boot screen.
        a.sendBroadcast(new Intent(DshService.ACTION_URL).setPackage(a.getPackageName())
                .putExtra(DshService.EXTRA_PROGRESS, 42));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("首次启动：解压 42%", a.pill.getText().toString());
        assertEquals(42, a.bar.getProgress());
        assertEquals(View.VISIBLE, a.bar.getVisibility());
        assertEquals("首次启动：解压 42%", AppHost.bootTexts(a));
    }

    @Test
    public void firstLaunchUnpacksInstallsDshAndLoadsItsAddress() throws Exception {
        launchUntilLoaded();

        List<String> sent = broadcasts();
        assertEquals("unpack 0", sent.get(0));
        assertTrue(sent.toString(), sent.stream().anyMatch(b -> b.matches("unpack [1-9]\\d?")));
        assertTrue(sent.contains("unpack 100"));
        assertTrue(sent.contains("bootstrap 0"));
        assertTrue(sent.contains("download 100"));
        assertTrue(sent.contains("bootstrap 100"));
        assertTrue(sent.contains("cleanup 100"));
        String url = host.service.get().currentUrl;
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertEquals(url, shadowOf(host.activity.web).getLastLoadedUrl());
        assertTrue(host.activity.boot.isDone());
        assertEquals("1.0.0", DshService.version());
        assertTrue(new File(files, "dsh/versions/1.0.0/lib/node_modules/@deepseek-ai/dsh/lib/bin.js").isFile());
    }

    @Test
    public void aSecondStartSkipsTheUnpackAndAReUnpackKeepsTheInstalledVersions() throws Exception {
        launchUntilLoaded();
        host.close();
        shadowOf(app).clearBroadcastIntents();

        launchUntilLoaded();
        assertTrue(broadcasts().toString(), broadcasts().stream().noneMatch(b -> b.startsWith("unpack") || b.startsWith("bootstrap")));
        host.close();

        // A new app version has another stamp: the bundle is unpacked again, dsh is not reinstalled.
        Files.write(new File(files, ".bundle-stamp").toPath(), "0:0.9".getBytes());
        new File(files, "dsh/bin/dsh-update.js").delete();
        shadowOf(app).clearBroadcastIntents();
        launchUntilLoaded();
        List<String> sent = broadcasts();
        assertTrue(sent.contains("unpack 100"));
        assertTrue(sent.toString(), sent.stream().noneMatch(b -> b.startsWith("bootstrap")));
        assertTrue(new File(files, "dsh/bin/dsh-update.js").isFile());
        assertTrue(new File(files, "dsh/active.json").isFile());
        assertTrue(new File(files, "dsh/versions/1.0.0").isDirectory());
    }

    @Test
    public void aLaunchWhileDshRunsReusesItsUrl() throws Exception {
        launchUntilLoaded();
        String url = host.service.get().currentUrl;
        Process dsh = host.service.get().proc;

        host.controller.pause().stop().destroy();
        host.open();

        assertEquals(url, host.activity.loadedUrl);
        assertTrue(host.until(() -> host.activity.boot.isDone(), 10_000));
        assertEquals(dsh, host.service.get().proc);
        assertTrue(dsh.isAlive());
    }

    @Test
    public void thePluginIsUnpackedRegisteredAndLinkedAndNotUnpackedAgainWhileTheTarIsUnchanged() throws Exception {
        launchUntilLoaded();

        File plugin = new File(files, "plugin/valvalia-ui");
        File profile = new File(files, "dsh-home/profiles/web");
        String client = TarTest.read(new File(plugin, "client.js"));
        assertTrue(client.contains("__valvaliaShellResult"));
        assertTrue(TarTest.read(new File(profile, "bundles.json")).contains(plugin.getAbsolutePath()));
        assertEquals(plugin.getAbsoluteFile().toPath(),
                Files.readSymbolicLink(new File(profile, "node_modules/valvalia-ui").toPath()));
        // The page loads the plug-in's client.js from dsh.
        String url = host.service.get().currentUrl;
        assertTrue(host.page.contains("<script src=\"/bundles/valvalia-ui/client.js\">"));
        assertEquals(client, AppHost.fetch(url + "bundles/valvalia-ui/client.js"));

        File mark = new File(plugin, "mark");
        assertTrue(mark.createNewFile());
        DshService first = host.service.get();
        host.activity.restartDsh();
        assertTrue(host.until(() -> host.service != null && host.service.get() != first
                && host.service.get().currentUrl != null, 30_000));
        assertTrue(mark.exists());
    }

    @Test
    public void theWorkspaceIsPreparedALegacyLayoutMigratedAndEmptyMirrorsDropped() throws Exception {
        File ext = app.getExternalFilesDir(null);
        File legacy = new File(ext, "work");
        TarTest.write(new File(legacy, "notes.txt"), "n");
        TarTest.write(new File(legacy, "deepseek-harness/default-workspace/draft.md"), "d");
        assertTrue(new File(legacy, "storage/emulated/0").mkdirs());
        File sessions = new File(files, "dsh-home/sessions");
        assertTrue(new File(sessions, "--other-workspace--").mkdirs());

        launchUntilLoaded();

        File ws = new File(ext.getParentFile(), "work");
        assertEquals(ws, DshService.workspaceDir());
        assertEquals("n", TarTest.read(new File(ws, "notes.txt")));
        assertEquals("d", TarTest.read(new File(ws, "draft.md")));
        assertTrue(!legacy.exists() && !new File(ws, "storage").exists() && !new File(ws, "deepseek-harness").exists());
        assertTrue(new File(files, "dsh-home/sessions-legacy/--other-workspace--").isDirectory());
        assertTrue(TarTest.read(new File(files, "dsh-home/storages/workspace.json"))
                .contains("\"path\": \"" + ws.getAbsolutePath() + "\""));
        assertTrue(host.page.contains("workspace: " + ws.getAbsolutePath()));

        // Without a legacy layout only empty path mirrors are dropped; a folder with a file stays.
        assertTrue(new File(ws, "data/user/0").mkdirs());
        TarTest.write(new File(ws, "storage/kept.txt"), "k");
        assertEquals(ws, host.service.get().resolveWorkspace());
        assertTrue(!new File(ws, "data").exists() && new File(ws, "storage/kept.txt").isFile());
    }
}
