package com.valvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeBasicsTest {

    private AppHost host;
    private HostBridge bridge;

    @Before
    public void launch() throws Exception {
        host = LaunchTest.launchLoaded();
        bridge = BridgeFilesTest.pageBridge(host);
    }

    @After
    public void closeApp() throws Exception {
        host.close();
    }

    @Test
    public void toastHideKeyboardAndAppInfo() throws Exception {
        bridge.toast("已保存");
        bridge.toast("");
        InputMethodManager imm = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(host.activity.web, 0);
        bridge.hideKeyboard();
        host.turn(100);

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("{\"versionName\":\"1.0\",\"versionCode\":1,\"package\":\"com.valvalia\"}", bridge.appInfo());
    }

    @Test
    public void updateInfoReadLogsAndRestartDsh() throws Exception {
        DshService before = host.service.get();
        String url = before.currentUrl;
        Process dsh = before.proc;

        assertEquals("{\"version\":\"1.0.0\",\"updating\":false,\"available\":\"\",\"updated\":\"\",\"state\":\"running\"}",
                bridge.updateInfo());
        JSONObject logs = new JSONObject(bridge.readLogs(0));
        assertEquals("1.0", logs.getJSONObject("app").getString("versionName"));
        JSONObject run = logs.getJSONArray("files").getJSONObject(0);
        assertEquals("run", run.getString("id"));
        assertTrue(run.getString("text").contains("dsh ready: " + url));
        assertEquals(run.getString("text").length(), run.getInt("chars"));

        bridge.restartDsh();

        assertTrue(host.until(() -> host.service != null && host.service.get() != before
                && host.service.get().currentUrl != null, 30_000));
        assertFalse(dsh.isAlive());
        assertTrue(host.until(() -> host.page != null && host.activity.loadedUrl.equals(host.service.get().currentUrl), 10_000));
    }
}
