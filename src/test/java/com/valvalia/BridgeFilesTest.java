package com.valvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeFilesTest {

    private AppHost host;
    private HostBridge bridge;
    private File ws;

    /** The bridge as the page sees it. */
    static HostBridge pageBridge(AppHost host) {
        return (HostBridge) shadowOf(host.activity.web).getJavascriptInterface("ValvaliaHost");
    }

    @Before
    public void launch() throws Exception {
        host = LaunchTest.launchLoaded();
        bridge = pageBridge(host);
        ws = DshService.workspaceDir();
        assertEquals(host.service.get().workspace, ws);
    }

    @After
    public void closeApp() throws Exception {
        host.close();
    }

    @Test
    public void listDirShowsFoldersFirstAndDotfilesOnRequestInsideTheWorkspaceOnly() throws Exception {
        TarTest.write(new File(ws, "b.txt"), "bb");
        TarTest.write(new File(ws, "A.md"), "a");
        TarTest.write(new File(ws, ".hidden"), "h");
        TarTest.write(new File(ws, "zdir/inner.txt"), "i");

        JSONObject root = new JSONObject(bridge.listDir("root", false));
        assertTrue(root.getBoolean("ok"));
        assertEquals("/root", root.getString("guest"));
        JSONArray e = root.getJSONArray("entries");
        assertEquals("zdir,A.md,b.txt", names(e));
        assertTrue(e.getJSONObject(0).getBoolean("dir"));
        assertEquals(2, e.getJSONObject(2).getLong("bytes"));
        assertEquals("zdir,.hidden,A.md,b.txt", names(new JSONObject(bridge.listDir("", true)).getJSONArray("entries")));

        JSONObject sub = new JSONObject(bridge.listDir(ws.getAbsolutePath() + "/zdir", false));
        assertEquals("/root/zdir", sub.getString("guest"));
        assertEquals("zdir/inner.txt", sub.getJSONArray("entries").getJSONObject(0).getString("rel"));
        assertTrue(new JSONObject(bridge.listDir("nope", false)).getBoolean("missing"));

        for (String out : new String[] {"../", "zdir/../../x", ws.getParent(), "/etc"}) {
            assertEquals(out, "{\"ok\":false,\"error\":\"invalid path\"}", bridge.listDir(out, false));
        }
        assertFalse(new JSONObject(bridge.readText("../" + ws.getName() + "/b.txt", 0)).getBoolean("ok"));
    }

    @Test
    public void readTextTruncatesAndRefusesBinaryAndReadImageGivesADataUrl() throws Exception {
        TarTest.write(new File(ws, "long.txt"), "x".repeat(3000));
        Files.write(new File(ws, "blob.txt").toPath(), new byte[] {'a', 0, 'b'});
        byte[] png = Files.readAllBytes(new File("src/main/assets/boot.png").toPath());
        Files.write(new File(ws, "pic.PNG").toPath(), png);

        JSONObject text = new JSONObject(bridge.readText("long.txt", 1));
        assertTrue(text.getBoolean("truncated"));
        assertEquals(3000, text.getLong("bytes"));
        assertEquals(1024, text.getString("text").length());
        assertFalse(new JSONObject(bridge.readText("root/long.txt", 0)).getBoolean("truncated"));
        assertEquals("binary", new JSONObject(bridge.readText("blob.txt", 0)).getString("error"));
        assertEquals("missing", new JSONObject(bridge.readText("none.txt", 0)).getString("error"));

        JSONObject image = new JSONObject(bridge.readImage("pic.PNG"));
        assertEquals("image/png", image.getString("mime"));
        assertEquals("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), image.getString("data"));
        assertEquals("unsupported", new JSONObject(bridge.readImage("long.txt")).getString("error"));
    }

    @Test
    public void deleteEntryRemovesFilesAndFoldersButNotTheRootAndSetImportDirCreatesItsFolder() throws Exception {
        TarTest.write(new File(ws, "old/deep/f.txt"), "f");
        TarTest.write(new File(ws, "g.txt"), "g");

        assertEquals("{\"ok\":true,\"rel\":\"old\"}", bridge.deleteEntry("old"));
        assertFalse(new File(ws, "old").exists());
        assertTrue(new JSONObject(bridge.deleteEntry("/root/g.txt")).getBoolean("ok"));
        assertFalse(new File(ws, "g.txt").exists());
        // A link inside a deleted folder goes, the folder it points at outside the workspace stays.
        File outside = new File(ws.getParentFile(), "outside");
        TarTest.write(new File(outside, "keep.txt"), "k");
        assertTrue(new File(ws, "linked").mkdirs());
        Files.createSymbolicLink(new File(ws, "linked/out").toPath(), outside.toPath());
        assertTrue(new JSONObject(bridge.deleteEntry("linked")).getBoolean("ok"));
        assertFalse(new File(ws, "linked").exists());
        assertTrue(new File(outside, "keep.txt").isFile());
        for (String root : new String[] {"", "root", "/root", ws.getAbsolutePath()}) {
            assertEquals(root, "{\"ok\":false,\"error\":\"invalid path\"}", bridge.deleteEntry(root));
        }
        assertTrue(ws.isDirectory());

        assertEquals("{\"ok\":true,\"path\":\"in/box\",\"guest\":\"/root/in/box\"}", bridge.setImportDir("in/box"));
        assertTrue(new File(ws, "in/box").isDirectory());
        assertEquals("/root/in/box", host.activity.getSharedPreferences("valvalia", 0).getString("importDir", null));
        assertEquals("{\"ok\":false,\"error\":\"invalid path\"}", bridge.setImportDir("../escape"));
        assertFalse(new File(ws.getParentFile(), "escape").exists());
    }

    private static String names(JSONArray entries) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) {
            sb.append(i > 0 ? "," : "").append(entries.getJSONObject(i).getString("name"));
        }
        return sb.toString();
    }
}
