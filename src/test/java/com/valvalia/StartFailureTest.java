/*
 * Deletes the registry so that dsh cannot be installed, then checks that the launch gives up after
 * the fourth failed attempt and shows the retry screen. It then publishes 1.0.0 and clicks retry
 * to show that dsh starts and the boot screen completes.
 */
package com.valvalia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs with DSH_REGISTRY pointing at a folder that the test fills (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class StartFailureTest {

    private AppHost host;

    @After
    public void closeApp() throws Exception {
        host.close();
    }

    @Test
    public void withNoRegistryTheBootstrapFailsFourLaunchesAndRetryStartsDshOnceItIsPublished() throws Exception {
        DshService.deleteTree(UpdateTest.REGISTRY);
        host = AppHost.launch();

        assertTrue(host.until(() -> AppHost.bootTexts(host.activity)
                .startsWith("dsh 连续 4 次启动失败，停止重试 | 重试 | 查看日志"), 60_000));
        String log = DshLog.lines(500);
        // Attempt 4 is in the log but attempt 5 is not: exactly four attempts.
        assertTrue(log.contains("dsh attempt 4 failed") && !log.contains("dsh attempt 5 failed"));
        // After giving up, the service's worker thread ends.
        assertTrue(host.until(() -> !host.service.get().worker.isAlive(), 5_000));

        UpdateTest.publish("1.0.0", 0);
        BootScreenTest.find(host.activity, "重试").performClick();
        assertTrue(host.until(() -> AppHost.bootTexts(host.activity).startsWith("重新启动 dsh…"), 5_000));

        // After the retry, the page loads, the boot screen completes and its log stays hidden.
        assertTrue(host.until(() -> host.page != null && host.activity.boot.isDone(), 60_000));
        assertFalse(host.activity.boot.logVisible());
    }
}
