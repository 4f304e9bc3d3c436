package com.valvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BridgeExportTest {

    @Rule public TemporaryFolder storage = new TemporaryFolder();

    private AppHost host;
    private HostBridge bridge;
    private File ws;

    @Before
    public void launch() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        host = LaunchTest.launchLoaded();
        bridge = BridgeFilesTest.pageBridge(host);
        ws = DshService.workspaceDir();
        TarTest.write(new File(ws, "notes/a.txt"), "a");
        TarTest.write(new File(ws, "notes/sub/b.txt"), "b");
        TarTest.write(new File(ws, "c.txt"), "c");
    }

    @After
    public void closeApp() throws Exception {
        host.close();
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void exportZipWritesTheSelectionIntoTheAppsDownloadFolder() throws Exception {
        assertEquals("{\"mode\":\"download\",\"label\":\"Download\"}", bridge.getExportDir());

        JSONObject r = new JSONObject(bridge.exportZip("notes\n c.txt \n\nmissing.txt\n../c.txt", "my:export"));

        File zip = new File(host.app.getExternalFilesDir(null), "Download/my-export.zip");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(zip.getAbsolutePath(), r.getString("path"));
        assertEquals(3, r.getInt("count"));
        assertEquals(zip.length(), r.getLong("bytes"));
        assertEquals(List.of("c.txt", "notes/a.txt", "notes/sub/b.txt"), entries(zip));
        assertEquals("{\"ok\":false,\"error\":\"nothing selected\"}", bridge.exportZip("missing.txt", "x"));
        assertEquals("{\"ok\":false,\"error\":\"nothing selected\"}", bridge.exportZip(" \n", "x"));
        assertFalse(new File(host.app.getCacheDir(), "valvalia-export.zip").exists());
    }

    @Test
    public void aPickedFolderReachesThePageAndTheNextExportIsWrittenIntoIt() throws Exception {
        DocumentsStandIn.install(storage.getRoot());
        assertTrue(storage.newFolder("Exports").isDirectory());
        ShadowActivity activity = shadowOf(host.activity);

        bridge.chooseExportDir();
        Intent[] picker = new Intent[1];
        assertTrue(host.until(() -> {
            ShadowActivity.IntentForResult next = activity.getNextStartedActivityForResult();
            if (next != null && next.requestCode == MainActivity.REQ_EXPORT_DIR) picker[0] = next.intent;
            return picker[0] != null;
        }, 5_000));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker[0].getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "primary:Exports");
        activity.receiveResult(picker[0], Activity.RESULT_OK, new Intent().setData(tree));

        assertTrue(host.until(() -> !RecordingWebView.calls("__valvaliaExportDir").isEmpty(), 5_000));
        assertEquals("window.__valvaliaExportDir && window.__valvaliaExportDir({mode:'tree',label:\"Exports\"})",
                RecordingWebView.calls("__valvaliaExportDir").get(0));
        assertEquals("{\"mode\":\"tree\",\"label\":\"Exports\"}", bridge.getExportDir());

        JSONObject r = new JSONObject(bridge.exportZip("c.txt", "out"));
        assertEquals(r.toString(), "Exports/out.zip", r.getString("path"));
        assertEquals(List.of("c.txt"), entries(new File(storage.getRoot(), "Exports/out.zip")));
    }
}
