/*
 * Robolectric tests that call MainActivity's WebViewClient and WebChromeClient callbacks directly,
 * the way the WebView would, and move the main looper's clock to run delayed tasks. They cover how
 * links are routed, the single reload of a page that stays under 20% progress, the backoff retries
 * after a main-frame load error, and back navigation. Every test starts from a new activity, and
 * the shared static LOADS list is emptied first so that only this test's loads are counted.
 */
package com.valvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LinksTest {

    /**
     * The loopback page that both load tests use; every request from request() also points here.
     */
    private static final String PAGE = "http://127.0.0.1:4321/";

    private MainActivity a;
    private WebViewClient client;

    @Before
    public void launch() {
        // LOADS is static and shared by every test in the run, so it is cleared before the
        // activity is built, or loads from earlier tests would be counted too.
        RecordingWebView.LOADS.clear();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(a.web).getWebViewClient();
    }

    /**
     * idleFor runs every task that falls due within ms of virtual time, so delays can be checked
     * to the millisecond: 2_900 then 200 puts the check on each side of the 3-second mark.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loopbackLinksStayOtherHttpGoesToAnotherAppOtherSchemesAreBlocked() {
        ShadowActivity activity = shadowOf(a);
        // Setup launches the permission request first, so it is taken off the queue here;
        // otherwise the null checks below would see it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", activity.getNextStartedActivity().getAction());

        assertFalse(client.shouldOverrideUrlLoading(a.web, "http://localhost:4321/chat"));
        assertFalse(client.shouldOverrideUrlLoading(a.web, PAGE + "settings"));
        assertNull(activity.getNextStartedActivity());

        // true means the app took over the link: it starts a VIEW intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(a.web, "https://example.org/docs"));
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/docs"), view.getData());

        // intent: and file: URLs are also taken over, but the null check below shows they start
        // nothing.
        assertTrue(client.shouldOverrideUrlLoading(a.web, "intent://scan#Intent;end"));
        assertTrue(client.shouldOverrideUrlLoading(a.web, "file:///data/data/com.valvalia/files/x"));
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void aPageThatStaysUnderTwentyPercentIsReloadedOnce() {
        // No progress is reported after this, so the load check sees the page stuck under 20%.
        a.loadFresh(PAGE);
        advance(2_900);
        assertEquals(0, shadowOf(a.web).getReloadInvocations());
        advance(200);
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        assertEquals(2, RecordingWebView.LOADS.size());
        // Ten more seconds bring no second reload and no new load: each fresh load is checked
        // once.
        advance(10_000);
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        assertEquals(2, RecordingWebView.LOADS.size());
    }

    @Test
    public void aMainFrameLoadErrorIsRetriedWithBackoffThreeTimesAtMostAndItsErrorPageCompletesNothing() {
        a.loadFresh(PAGE);
        // Only the main frame triggers a retry, so this subresource error adds nothing within 8
        // seconds.
        client.onReceivedError(a.web, request(false), null);
        advance(8_000);
        // The first load and the load check's reload: a subresource error is not retried.
        assertEquals(2, RecordingWebView.LOADS.size());

        // Cleared so that every later entry comes from a retry.
        RecordingWebView.LOADS.clear();
        // Retry n is expected 1000·n ms after its failed load: the test waits one millisecond
        // short of that and then steps the last millisecond, which must add exactly one load for
        // retries 1 to 3 and none for the 4th, so the delays are 1, 2 and 3 seconds and then the
        // retries stop.
        for (int retry = 1; retry <= 4; retry++) {
            // The failed load still starts, reaches 100% and finishes, on the WebView's error page.
            client.onPageStarted(a.web, PAGE, null);
            client.onReceivedError(a.web, request(true), null);
            shadowOf(a.web).getWebChromeClient().onProgressChanged(a.web, 100);
            client.onPageFinished(a.web, PAGE);
            advance(1000L * retry - 1);
            int before = RecordingWebView.LOADS.size();
            advance(1);
            assertEquals("retry " + retry, retry <= 3 ? before + 1 : before, RecordingWebView.LOADS.size());
        }
        // Each retry reloads the same page URL.
        assertEquals(PAGE, RecordingWebView.LOADS.get(0));
        // The error page reaching 100% and finishing must not complete the boot screen.
        assertFalse(a.boot.isDone());
    }

    @Test
    public void backWalksWebViewHistoryOnceTheBootScreenIsAway() {
        // Back only walks the WebView history once the boot screen is hidden, so it is hidden
        // first.
        a.boot.hide();
        shadowOf(a.web).setCanGoBack(true);

        // With history available, back goes one page back and the activity stays open.
        a.onBackPressed();

        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    /**
     * A minimal request for PAGE: only the main-frame flag varies; it is a plain GET with no
     * headers, no redirect and no gesture.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(PAGE); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
