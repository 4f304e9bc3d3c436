/*
 * Tests the status notification that DshService shows while the activity is in the background, the
 * status text that the page feeds into it, and the POST_NOTIFICATIONS request. The two service
 * tests start from a loaded host from LaunchTest.launchLoaded and read DshService's static status.
 * The permission test builds its activities directly.
 */
package com.valvalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.ValueCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private AppHost host;

    @After
    public void closeApp() throws Exception {
        // The permission test never sets host, hence the null check.
        if (host != null) host.close();
    }

    @Test
    public void theNotificationFollowsTheUiAndTheStatusAndItsStopActionStopsDshAndTheService() throws Exception {
        host = LaunchTest.launchLoaded();
        // In the foreground there is no notification text; stopping the activity brings up the
        // ready text, and setStatus replaces it.
        assertNull(host.notificationText());

        host.controller.pause().stop();
        assertEquals("已就绪", host.notificationText());
        DshService.setStatus("正在调用工具 grep");
        assertEquals("正在调用工具 grep", host.notificationText());

        // Coming back to the foreground removes the text again.
        host.controller.restart().resume();
        assertNull(host.notificationText());
        host.controller.pause().stop();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action stop = shadowOf(nm).getNotification(DshService.NOTIF_ID).actions[0];
        assertEquals("停止", stop.title);
        // The process is taken before the stop, because host.service becomes null once the service
        // is gone.
        Process dsh = host.service.get().proc;

        // Sending the stop action's PendingIntent must end the service within 10 seconds, kill the
        // dsh process and clear DshService.live.
        stop.actionIntent.send();

        assertTrue(host.until(() -> host.service == null, 10_000));
        assertFalse(dsh.isAlive());
        assertNull(DshService.live);
    }

    @Test
    public void readyFollowsAPageLoadAndThePagesActivityLineBecomesTheStatus() throws Exception {
        host = LaunchTest.launchLoaded();
        assertEquals("已就绪", DshService.status());

        // The ready line is cleared about four seconds after the last load while the page is idle.
        assertTrue(host.until(() -> DshService.status().isEmpty(), 30_000));

        ShadowWebView web = shadowOf(host.activity.web);
        // The test waits until the page-activity script is the last one evaluated, then keeps its
        // callback to hand it values as the page would.
        assertTrue(host.until(() -> MainActivity.ACTIVITY_JS.equals(web.getLastEvaluatedJavascript()), 10_000));
        ValueCallback<String> watcher = web.getLastEvaluatedJavascriptCallback();
        // The value arrives JSON-encoded, as evaluateJavascript delivers it, and the status
        // becomes the decoded text shown in the next assertion; an empty JSON string clears the
        // status.
        watcher.onReceiveValue("\"报告 \\u00b7 \\u6b63\\u5728\\u8c03\\u7528\\u5de5\\u5177 grep\"");
        assertEquals("报告 · 正在调用工具 grep", DshService.status());
        watcher.onReceiveValue("\"\"");
        assertEquals("", DshService.status());
    }

    @Test
    public void notificationPermissionIsRequestedOnApi33AndUpUntilGranted() {
        // Without the permission, setup asks for POST_NOTIFICATIONS alone under REQ_NOTIF; once it
        // is granted, a second activity asks for nothing.
        ShadowActivity first = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(MainActivity.REQ_NOTIF, first.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                first.getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowActivity second = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNull(second.getLastRequestedPermission());
    }
}
