package com.valvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootScreenTest {

    private MainActivity a;

    @Before
    public void launch() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The visible view of the boot screen that shows text, as a user would find it. */
    static View find(MainActivity a, String text) {
        View v = find(a.boot.view(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + AppHost.bootTexts(a));
        return v;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailureShowsItsReasonRetryAndTheLogWhichBackOrItsCloseButtonHides() {
        DshLog.e("dshtool", "bootstrap failed: no registry");
        Robolectric.buildService(DshService.class).create().get().fail("dsh 启动失败: boom");
        idle();
        DshService.live.onDestroy();
        assertEquals("dsh 启动失败: boom | 重试 | 查看日志", AppHost.bootTexts(a));

        find(a, "查看日志").performClick();
        assertTrue(a.boot.logVisible());
        assertTrue(a.logView.getText().toString().contains("bootstrap failed: no registry"));
        a.onBackPressed();
        assertFalse(a.boot.logVisible());
        assertTrue(a.boot.isVisible());

        find(a, "查看日志").performClick();
        find(a, "收起日志  ✕").performClick();
        assertFalse(a.boot.logVisible());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aFinishedBootScreenIsTappedOrBackedAwayToTheWebView() {
        a.bootComplete();
        idle();
        assertTrue(a.boot.isVisible());

        find(a, "启动完成 · 点此回到界面").performClick();
        assertFalse(a.boot.isVisible());

        a.boot.showAgain();
        a.onBackPressed();
        assertFalse(a.boot.isVisible());
        assertFalse(a.isFinishing());
    }
}
