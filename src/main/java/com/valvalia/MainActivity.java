/*
 * Hosts a full-screen WebView pointed at the local server that DshService runs, and layers a boot
 * screen, a thin top progress bar and a short-lived status pill over it. onCreate starts the
 * service and builds the views. It then takes state from two sources that both feed showPill, the
 * bar and loadFresh: a private broadcast receiver, and a 300 ms poll of shared preferences. Page
 * loading is watched by WebView callbacks, a timed progress check and bounded retries, and each
 * success path ends in announceReady and bootComplete. A separate 1.5 s loop reads the page DOM
 * and publishes an activity line through DshService, while onUpdate forwards update progress into
 * the page as JavaScript.
 */
package com.valvalia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Full-screen WebView hosting the dsh UI, with a boot screen, a thin progress bar
 * and a status pill. Starts {@link DshService}, which runs the dsh process.
 */
public class MainActivity extends Activity implements DshService.UpdateSink {

    static final String TAG = "dshtool";

    WebView web;
    /** 桥接对象（命名空间 ValvaliaHost）。 */
    HostBridge bridge;
    ProgressBar bar;
    TextView pill;
    BootScreen boot;
    long pillShownAt;
    /**
     * Posted with a delay by showPill when a hide time is given, and cancelled when the same text
     * is shown again or by hidePillNow.
     */
    final Runnable hidePill = new Runnable() { @Override public void run() { fadePill(); } };
    /** 兜底：任何到 showPill 且没有后续消息覆盖的状态最多停留 10 分钟。 */
    static final long STUCK_HIDE_MS = 10 * 60 * 1000L;
    /**
     * Armed only when showPill gets no hide time. It sets updateFinished so that a later "done"
     * update does not log its terminal line again.
     */
    final Runnable stuckHide = new Runnable() {
        @Override public void run() {
            DshLog.w(TAG, "pill 超时自动隐藏（10 分钟无终态）: " + pillText);
            updateFinished = true;
            fadePill();
        }
    };
    /**
     * Text of the pill on screen, or null once it is hidden. showPill compares against it so that
     * a repeated message only re-arms the timers instead of replaying the fade-in.
     */
    String pillText;
    /**
     * Latch for update runs: progress and bootstrap events clear it, and the done branch sets it
     * so its log line appears once per run.
     */
    boolean updateFinished;

    /**
     * URL most recently requested by loadFresh. onPageFinished, the load checks and retryLoad all
     * ignore work that belongs to any other URL.
     */
    String loadedUrl;
    /**
     * Retries made since the last fresh load or the last successful finish, capped at 3 by
     * retryLoad.
     */
    int loadAttempts;
    /**
     * Set by a main-frame load error and cleared when the next load starts, so the finish and the
     * 100% progress of an error page neither reset the retries nor complete the boot.
     */
    boolean loadFailed;
    /**
     * Last error passed to showError, so the 300 ms poll shows a stored error once instead of on
     * every tick.
     */
    String lastError;
    /**
     * Every timer, poll and cross-thread hop in this class runs on this main-thread handler, so
     * onDestroy can cancel them all at once.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    static final int REQ_NOTIF = 11;
    /**
     * Private "dshtool" preferences. syncFromPrefs reads url, error, state, progress and
     * restartNeeded, and buildUi reads renderLayer.
     */
    SharedPreferences prefs;

    /**
     * Kept as a field so onDestroy can unregister it.
     */
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging is initialised first because every later step logs through DshLog.
        DshLog.init(getFilesDir());
        DshLog.i(TAG, "activity onCreate");
        prefs = getSharedPreferences(DshService.PREFS, MODE_PRIVATE);
        // Never enable WebView remote debugging.
        WebView.setWebContentsDebuggingEnabled(false);
        // Keep the screen on while the app is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registers this instance as the service's update sink so that onUpdate receives progress
        // events; onDestroy clears it.
        DshService.updateSink = this;
        // Warm entry: reuse the URL of a still-running dsh process. Decide this from
        // the in-memory service before clearing any stale url/error prefs.
        final DshService live = DshService.live;
        // A warm start needs a live process and a known URL; an alive process without a URL counts
        // as a cold start.
        final boolean warm = live != null && live.proc != null && live.proc.isAlive()
                && live.currentUrl != null;
        final String warmUrl = warm ? live.currentUrl : null;
        if (!warm) {
            // Cold start: stale url and error values are dropped so the poll does not show a
            // previous run's error before fresh values are written.
            prefs.edit().remove(DshService.KEY_URL).remove(DshService.KEY_ERROR).apply();
        }
        startDsh();
        buildUi();
        registerReceiver();
        // Foreground notifications (update/restart progress).
        askNotificationPermission();
        if (warmUrl != null) {
            DshLog.i(TAG, "warm entry: reuse live url");
            // loadFresh needs the WebView and bar, so the warm URL is loaded only after buildUi.
            loadFresh(warmUrl);
        }
        startStatusWatch();
        // The poll is posted to run later and then repeats itself, while the synchronous
        // syncFromPrefs below shows the current state right away.
        ui.post(poll);
        syncFromPrefs();
    }

    /**
     * Builds a FrameLayout whose children stack in add order: the WebView at the bottom, the 2 dp
     * bar at the top edge, the pill centred under it, and the boot screen covering everything. It
     * also wires the clients that drive loading state.
     */
    void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFFFFFFF);

        web = new WebView(this);
        web.setTag("dsh-webview");
        web.setBackgroundColor(0xFFFFFFFF);
        DshLog.p(TAG, "[dshtool] webview created id=" + System.identityHashCode(web));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // File and content URIs stay off, so pages can reach only network URLs that handleUrl lets
        // through.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Never allow mixed content (https ↔ http).
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Never allow the WebView to open new windows (e.g. via target=_blank).
        // Links are routed by shouldOverrideUrlLoading: 127.0.0.1/localhost stay in
        // the WebView, other http(s) hosts go to an external app, other schemes are blocked.
        s.setSupportMultipleWindows(false);
        // 渲染模式：默认硬件加速；renderLayer=software 时改用软件渲染。
        boolean sw = "software".equals(prefs == null ? null : prefs.getString("renderLayer", ""));
        web.setLayerType(sw ? View.LAYER_TYPE_SOFTWARE
                : View.LAYER_TYPE_HARDWARE, null);
        DshLog.p(TAG, "[dshtool] webview settings js/dom/db on, mixed=NEVER, layer="
                + (sw ? "software" : "hardware"));

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // JS ↔ Android 原生桥（window.ValvaliaHost）
        bridge = new HostBridge(this);
        // The bridge is visible as window.ValvaliaHost to every page loaded in this WebView, and
        // handleUrl keeps that to loopback hosts.
        web.addJavascriptInterface(bridge, "ValvaliaHost");

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                // Reaching 100 here is a second completion path besides onPageFinished. The isDone
                // guard makes boot completion happen once, whichever path comes first.
                if (p >= 100 && !loadFailed && boot != null && !boot.isDone()) {
                    DshLog.p(TAG, "[dshtool] webview progress=100，收起开屏页");
                    hidePillNow();
                    announceReady();
                    bootComplete();
                }
            }
            // 页面控制台消息转发进 DshLog，便于定位页面 JS 异常。
            @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm != null) {
                    DshLog.i("webview-console",
                            cm.messageLevel() + " " + cm.message()
                            + " @" + cm.lineNumber());
                }
                // Returning true marks the message as handled after it is copied into DshLog.
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Keep 127.0.0.1 navigations in-app; hand every other http(s) URL to
            // the system browser. Other URI schemes are ignored entirely.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // The request and string overloads cover newer and older WebView APIs, and both
                // route through the same handleUrl rule.
                return handleUrl(req.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handleUrl(Uri.parse(url));
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap fav) {
                DshLog.p(TAG, "[dshtool] webview onPageStarted url=" + url
                        + " id=" + System.identityHashCode(view));
                loadFailed = false;
                bar.setVisibility(View.VISIBLE);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Errors from subresources or iframes are ignored so that a failing asset cannot
                // trigger page-level retries.
                if (req == null || !req.isForMainFrame()) return;
                String desc = err != null ? (err.getErrorCode() + " " + err.getDescription()) : "unknown";
                DshLog.e("webview", "load error: " + desc + " url=" + loadedUrl);
                loadFailed = true;
                showPill("加载失败，稍后自动重试", 8000);
                // retryLoad reloads loadedUrl with backoff and stops after three attempts.
                retryLoad();
            }
            // 旧 API 兜底（API<23 走这个签名）
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showPill("加载失败：" + errorCode + " " + description, 8000);
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (loadedUrl != null && !loadedUrl.equals(url) && !loadedUrl.startsWith(url)) return;
                // Nothing has been requested through loadFresh yet, or this is an error page's
                // finish, so there is no load to complete.
                if (loadedUrl == null || loadFailed) return;
                // A successful finish resets the counter, so a later error gets the full three
                // retries again.
                loadAttempts = 0;
                bar.setVisibility(View.GONE);
                DshLog.i(TAG, "webview loaded " + url);
                // A completed load also clears any pending restart notice, so the poll will not
                // show it again.
                prefs.edit().putBoolean(DshService.KEY_RESTART, false).apply();
                hidePillNow();
                announceReady();
                bootComplete();
            }
        });

        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Starts indeterminate and hidden; loads and progress events switch it on and between
        // indeterminate and determinate modes.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(2));
        lp.gravity = Gravity.TOP;
        root.addView(bar, lp);

        pill = new TextView(this);
        pill.setTextSize(12);
        pill.setTextColor(0xFFFFFFFF);
        pill.setPadding(dp(14), dp(7), dp(14), dp(7));
        GradientDrawable bg = new GradientDrawable();
        // Mostly opaque dark grey, so the white text stays readable over any page.
        bg.setColor(0xE6222222);
        bg.setCornerRadius(dp(16));
        pill.setBackground(bg);
        pill.setVisibility(View.GONE);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        pl.topMargin = dp(10);
        root.addView(pill, pl);

        // The monospace log view is handed to the boot screen; its 48 dp top padding leaves room
        // above the first line.
        logScroll = new ScrollView(this);
        logView = new TextView(this);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        logView.setTextColor(Color.parseColor("#D8FFD8"));
        logView.setBackgroundColor(Color.parseColor("#101014"));
        logView.setPadding(dp(16), dp(48), dp(16), dp(16));
        logScroll.addView(logView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        boot = new BootScreen(this, logView, logScroll);
        // The boot screen's return action only hides it and leaves the WebView underneath as it
        // is.
        boot.setOnReturn(new Runnable() {
            @Override
            public void run() {
                if (boot != null) {
                    boot.hide();
                }
            }
        });
        root.addView(boot.view(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        boot.stage("正在准备…");

        setContentView(root);
        // 记录 contentView 根与 WebView 的挂载状态，定位 WebView 未挂载/无尺寸/不可见这类静默失败。
        DshLog.p(TAG, "[dshtool] contentView=root children=" + root.getChildCount()
                + " webId=" + System.identityHashCode(web));
        // Posted so it runs after the first layout pass, when sizes are real. A 0x0 size or
        // attached=false here points to a WebView that never got laid out.
        root.post(new Runnable() {
            @Override public void run() {
                DshLog.p(TAG, "[dshtool] layout root="
                        + web.getRootView().getWidth()
                        + "x" + web.getRootView().getHeight()
                        + " web=" + web.getWidth() + "x" + web.getHeight()
                        + " attached=" + web.isAttachedToWindow());
            }
        });
    }

    boolean handleUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        // Only handle http(s); never route other schemes anywhere.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return true; // swallow / block the load, never dispatch to other apps
        }
        String host = uri.getHost();
        if (host != null && !host.equals("127.0.0.1") && !host.equals("localhost")) {
            try {
                // If no app can handle the view intent, the catch shows a toast instead of
                // crashing; the load is blocked either way.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Throwable ignored) {
                Toast.makeText(this, "无法打开链接: " + uri, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false; // load in our WebView
    }

    void registerReceiver() {
        // One broadcast may carry several extras. An error is shown first, then progress, and a
        // url is loaded last.
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (i == null) return;
                String url = i.getStringExtra(DshService.EXTRA_URL);
                String err = i.getStringExtra(DshService.EXTRA_ERROR);
                int progress = i.getIntExtra(DshService.EXTRA_PROGRESS, -1);
                String phase = i.getStringExtra(DshService.EXTRA_PHASE);
                String msg = i.getStringExtra(DshService.EXTRA_MSG);
                if (err != null) showError(err);
                // A phase marks an update event; without one, a progress of 0 or more is first-run
                // extraction. The -1 default means no progress was sent.
                if (phase != null) showUpdateProgress(phase, progress, msg);
                else if (progress >= 0) showExtractProgress(progress);
                if (url != null) loadFresh(url);
            }
        };
        IntentFilter filter = new IntentFilter(DshService.ACTION_URL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the receiver is registered as not exported, so other apps cannot deliver
            // this action to it; older levels have no such flag, and the signature permission
            // declared in the manifest keeps other apps out there.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, "com.valvalia.permission.DSH_URL", null);
        }
    }

    void startDsh() {
        Intent svc = new Intent(this, DshService.class);
        try {
            // Starts DshService in the foreground; any failure is reported through showError and
            // the boot screen's failure state.
            startForegroundService(svc);
            DshLog.i(TAG, "startForegroundService sent");
        } catch (Throwable t) {
            showError("无法启动前台服务: " + t);
        }
    }

    /**
     * Re-posts itself every 300 ms until onDestroy removes all handler callbacks.
     */
    final Runnable poll = new Runnable() {
        @Override public void run() {
            syncFromPrefs();
            ui.postDelayed(this, 300);
        }
    };

    void syncFromPrefs() {
        if (prefs == null) return;
        // The stored url only suppresses the startup pill here; loading happens through the
        // receiver or the warm-entry path.
        String url = prefs.getString(DshService.KEY_URL, null);
        String err = prefs.getString(DshService.KEY_ERROR, null);
        // Shown only when it differs from lastError, so a persisting error does not reset the pill
        // every 300 ms.
        if (err != null && !err.equals(lastError)) showError(err);
        // 有错误时主动收掉细进度条——这条隐藏路径不依赖任何广播送达
        if (err != null) {
            bar.setVisibility(View.GONE);
            // While an error is stored, no ten-minute fallback stays pending from earlier progress
            // pills.
            ui.removeCallbacks(stuckHide);
        }

        // URL 和错误都未到时，按 state/progress 显示启动或解压进度。
        if (url == null && err == null) {
            String state = prefs.getString(DshService.KEY_STATE, "starting");
            int progress = prefs.getInt(DshService.KEY_PROGRESS, -1);
            boolean restartNeeded = prefs.getBoolean(DshService.KEY_RESTART, false);
            // The flag is consumed at once, so this branch runs a single time. Later polls fall
            // through to the normal state check.
            if (restartNeeded) {
                prefs.edit().putBoolean(DshService.KEY_RESTART, false).apply();
                showPill("正在启动…", 0);
                return;
            }
            // "extracting" with a known percentage shows extraction progress, and "error" shows
            // nothing. Any other state, including the default "starting", shows the starting pill,
            // which repeats harmlessly because an identical pill only re-arms its timer.
            if ("extracting".equals(state) && progress >= 0) {
                showExtractProgress(progress);
            } else if (!"error".equals(state)) {
                showPill("正在启动…", 0);
            }
        }
    }

    /** 首次启动的解压进度（0-100）。 */
    void showExtractProgress(int progress) {
        // Negative means unknown and changes nothing.
        if (progress < 0) return;
        bar.setVisibility(View.VISIBLE);
        // At 100 the bar goes back to indeterminate because extraction is over but startup is not;
        // for example 42 gives a determinate bar at 42 and a 42% pill.
        if (progress >= 100) {
            bar.setIndeterminate(true);
            bar.setProgress(0);
            showPill("解压完成，正在启动…", 0);
        } else {
            bar.setIndeterminate(false);
            bar.setProgress(progress);
            showPill("首次启动：解压 " + progress + "%", 0);
        }
    }

    /** 更新/引导进度：按 phase 与 pct 驱动细进度条和 pill。 */
    void showUpdateProgress(String phase, int pct, String message) {
        // Without a message, the fallback text clamps pct at 0, so pct -1 reads as 0%.
        String msg = message != null && message.length() > 0
                ? message : "正在更新 " + Math.max(pct, 0) + "%";
        // Terminal if the phase is "done" or pct reaches 100. The failed, bootstrap and latest
        // phases are tested first, so a bootstrap event at 100 shows the install pill rather than
        // the silent done branch.
        boolean terminal = "done".equals(phase) || pct >= 100;
        if ("failed".equals(phase) || "fail".equals(phase)) {
            bar.setVisibility(View.GONE);
            ui.removeCallbacks(stuckHide);
            // 失败终态：8s 后淡出
            updateFinished = true;
            // The pill shows the caller's raw message or a default, while the log line uses msg
            // with its percentage fallback.
            showPill(message != null && message.length() > 0 ? message : "更新失败，已保持当前版本", 8000);
            DshLog.w(TAG, "更新失败终态: " + msg);
        } else if ("bootstrap".equals(phase)) {
            // 引导安装：取消挂起的 stuckHide
            ui.removeCallbacks(stuckHide);
            if (pct >= 100) {
                bar.setIndeterminate(false);
                bar.setProgress(100);
                bar.setVisibility(View.GONE);
                // Cleared so that the next terminal event of a later update logs again.
                updateFinished = false;
                showPill("安装完成，正在启动…", 3000);
            } else {
                updateFinished = false;
                bar.setVisibility(View.VISIBLE);
                bar.setIndeterminate(false);
                bar.setProgress(Math.max(pct, 0));
                showPill(msg, 0);
            }
        } else if ("latest".equals(phase)) {
            bar.setVisibility(View.GONE);
            ui.removeCallbacks(stuckHide);
            hidePillNow();
            DshLog.i(TAG, "检查完成（已是最新）: " + msg);
        } else if (!terminal && "available".equals(phase)) {
            DshLog.i(TAG, "发现新版本（不弹横幅）: " + msg);
        } else if (!terminal && pct < 0) {
            // 无 pct 的检查类事件：只记日志，不弹默认进度条
            DshLog.i(TAG, "忽略无进度的更新事件: phase=" + phase + " msg=" + msg);
        } else if (!terminal) {
            updateFinished = false;
            bar.setVisibility(View.VISIBLE);
            bar.setIndeterminate(false);
            // Reached only for pct 0 to 99 on non-terminal, non-special phases; the bar moves but
            // no pill is shown.
            bar.setProgress(pct);
            DshLog.i(TAG, "更新进度 " + pct + "%: " + msg);
        } else {
            // done 终态：只用细进度条收尾，不弹横幅
            bar.setIndeterminate(false);
            // The bar is filled and hidden in one step and any pill is removed, so completion
            // shows no banner.
            bar.setProgress(100);
            bar.setVisibility(View.GONE);
            ui.removeCallbacks(stuckHide);
            hidePillNow();
            if (!updateFinished) {
                updateFinished = true;
                DshLog.i(TAG, "更新终态：只用细进度条，不弹横幅（phase=" + phase + " pct=" + pct + "）");
            }
        }
    }

    /** Load a URL if it differs from what the page currently shows (e.g. port changed). */
    void loadFresh(String url) {
        // A repeated URL is ignored, so repeated broadcasts with the same URL do not reload the
        // page, while a changed port gives a new URL and a fresh load.
        if (url == null || url.equals(loadedUrl)) return;
        loadedUrl = url;
        // Each fresh URL gets its own three retries.
        loadAttempts = 0;
        DshLog.p(TAG, "[dshtool] webview load url=" + url + " (fresh)");
        bar.setVisibility(View.VISIBLE);
        bar.setIndeterminate(true);
        web.loadUrl(url);
        // 3s 后检查 progress；仍 <20 则 reload 并重试
        scheduleLoadCheck(url, 3000, 0);
    }

    /**
     * Round 0 runs 3 s after loadFresh. If progress is still below 20 it reloads, loads again and
     * schedules round 1 five seconds later, 8 s in total. Round 1 only logs diagnostics, and
     * progress from 20 to 99 does nothing in either round.
     */
    void scheduleLoadCheck(final String url, final long delayMs, final int round) {
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                // A check for a URL that loadFresh has since replaced is abandoned.
                if (web == null || loadedUrl == null || !loadedUrl.equals(url)) return;
                int p = web.getProgress();
                String got = web.getUrl();
                DshLog.p(TAG, "[dshtool] webview check r" + round
                        + " progress=" + p + " getUrl=" + got
                        + " contentHeight=" + web.getContentHeight()
                        + " attached=" + web.isAttachedToWindow()
                        + " size=" + web.getWidth() + "x" + web.getHeight()
                        + " " + (web.getVisibility() == View.VISIBLE ? "vis=VISIBLE" : "vis=NOT_VISIBLE"));
                if (p < 20 && round == 0) {
                    DshLog.w(TAG, "webview 3s 内 progress<20，reload 一次并重试 loadUrl");
                    web.reload();
                    web.loadUrl(url);
                    scheduleLoadCheck(url, 5000, 1);
                } else if (p >= 100 && !loadFailed) {
                    // A page already at 100 completes the boot here, in case the finish callbacks
                    // were missed; bootComplete's guard keeps this idempotent.
                    announceReady();
                    bootComplete();
                } else if (round == 1 && p < 20) {
                    DshLog.e(TAG, "webview 8s 仍 progress<20：检查可见容器/渲染层/id="
                            + System.identityHashCode(web)
                            + " parent=" + web.getParent());
                }
            }
        }, delayMs);
    }

    /**
     * Linear backoff of 1 s, 2 s and then 3 s; a fourth error adds no retry until loadFresh or
     * onPageFinished resets the counter.
     */
    void retryLoad() {
        if (loadedUrl == null) return;
        if (loadAttempts >= 3) return;
        loadAttempts++;
        long delay = 1000L * loadAttempts;
        DshLog.w(TAG, "webview retry " + loadAttempts + "/3 in " + delay + "ms url=" + loadedUrl);
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                // loadedUrl is read again when the retry runs, so it reloads whatever URL is
                // current at that moment.
                if (loadedUrl == null) return;
                bar.setVisibility(View.VISIBLE);
                bar.setIndeterminate(true);
                web.loadUrl(loadedUrl);
            }
        }, delay);
    }

    void loadUrl(String url) { loadFresh(url); }

    void showError(String message) {
        // Stored before anything else so the poll sees it as already shown.
        lastError = message;
        DshLog.e(TAG, "error: " + message);
        showPill("出错：" + message, 8000);
        bar.setVisibility(View.GONE);
        // Also turns the boot screen into its failure state with a retry action that restarts dsh.
        bootFailed(message);
    }

    /**
     * 顶部临时状态条：hideAfterMs&gt;0 时到期淡出；{@code 0} 表示没有显式隐藏延时，
     * 最多 10 分钟由 stuckHide 收口。
     */
    void showPill(String msg, int hideAfterMs) {
        // Empty or null text is ignored, so it never clears or replaces a visible pill.
        if (msg == null || msg.length() == 0) return;
        // 状态文字同步到开屏页；同文只刷新隐藏计时。
        bootStage(msg);
        if (msg.equals(pillText) && pill.getVisibility() == View.VISIBLE) {
            ui.removeCallbacks(hidePill);
            if (hideAfterMs > 0) ui.postDelayed(hidePill, hideAfterMs);
            return;
        }
        pillText = msg;
        pillShownAt = System.currentTimeMillis();
        pill.setText(msg);
        pill.setVisibility(View.VISIBLE);
        pill.setAlpha(0f);
        pill.animate().alpha(1f).setDuration(180).start();
        ui.removeCallbacks(hidePill);
        ui.removeCallbacks(stuckHide);
        if (hideAfterMs > 0) ui.postDelayed(hidePill, hideAfterMs);
        else ui.postDelayed(stuckHide, STUCK_HIDE_MS);
    }

    void fadePill() {
        // Returns early when already hidden; this is how a late stuckHide after hidePillNow
        // becomes a no-op apart from setting updateFinished.
        if (pill.getVisibility() != View.VISIBLE) return;
        pill.animate().alpha(0f).setDuration(250)
            .withEndAction(new Runnable() { @Override public void run() {
                // pillText is cleared only when the fade ends, so the same text shown afterwards
                // counts as new and fades in.
                pill.setVisibility(View.GONE); pillText = null;
            } }).start();
    }

    /**
     * Hides instantly without animation and cancels hidePill. A pending stuckHide stays queued but
     * only reaches fadePill's early return.
     */
    void hidePillNow() {
        ui.removeCallbacks(hidePill);
        pill.setVisibility(View.GONE);
        pillText = null;
    }

    /** Request POST_NOTIFICATIONS on API 33+ if not yet granted; other API levels no-op. */
    void askNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tells the service whether the UI is in the foreground, in step with onStop.
        DshService.uiVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DshService.uiVisible(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is only logged; denial changes nothing else here.
        if (requestCode == REQ_NOTIF) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            DshLog.i(TAG, "POST_NOTIFICATIONS granted=" + granted);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the log, then hides a finished boot screen, then walks WebView
        // history, and only then falls through to the default finish.
        if (boot != null && boot.logVisible()) {
            boot.closeLog();
            return;
        }
        // 开屏页可见且已结束：返回收起开屏页，露出 WebView。
        if (boot != null && boot.isVisible() && boot.isDone()) {
            boot.hide();
            return;
        }
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Relaunching into the existing instance re-reads stored state at once instead of waiting
        // for the next poll tick.
        syncFromPrefs();
    }

    @Override
    protected void onDestroy() {
        DshLog.i(TAG, "activity onDestroy");
        // Cleared first so the service no longer holds this instance as its update sink.
        DshService.updateSink = null;
        // Stops the status watcher even if one of its callbacks is already in the queue.
        statusPolling = false;
        if (boot != null) boot.dispose();
        // Removes the prefs poll, the status watcher, pill timers, load checks, retries and
        // restart delays before the WebView is destroyed.
        ui.removeCallbacksAndMessages(null); // kill all pending callbacks first
        if (receiver != null) {
            try { unregisterReceiver(receiver); } catch (Throwable ignored) {}
        }
        if (web != null) {
            try { web.destroy(); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    /** 在主线程向页面执行一段 JS。 */
    void evalJs(final String js) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (web == null) return;
                try {
                    web.evaluateJavascript(js, null);
                } catch (Throwable t) {
                    // ignore
                }
            }
        });
    }

    /** 桥接侧的页面侧 Toast。 */
    void toast(final String msg) {
        // Posted because Toast must be created on a looper thread and callers may not be on one.
        ui.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 收起软键盘。 */
    void hideKeyboard() {
        ui.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the WebView's window token, so nothing happens before the WebView is
                    // attached.
                    if (imm != null && web != null) {
                        imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
                    }
                } catch (Throwable t) {
                    // ignore
                }
            }
        });
    }

    /** App 版本号。 */
    String versionName() {
        try {
            // Returns "" when the package info cannot be read.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** App versionCode（整数，比对用）。 */
    int versionCode() {
        try {
            // getLongVersionCode needs API 28 or later. The cast keeps only the low 32 bits, and
            // any failure yields 0.
            return (int) getPackageManager().getPackageInfo(getPackageName(), 0)
                    .getLongVersionCode();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Request code that onActivityResult matches for the folder picker.
     */
    static final int REQ_EXPORT_DIR = 12;

    /** 弹系统文件夹选择器（OPEN_DOCUMENT_TREE），主线程调用。 */
    void pickExportDir() {
        ui.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try {
                    // Without a document-tree picker on the device the launch throws, and the
                    // request is only logged.
                    startActivityForResult(i, REQ_EXPORT_DIR);
                } catch (RuntimeException e) {
                    DshLog.w(TAG, "没有文件夹选择器: " + e);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_EXPORT_DIR && resultCode == RESULT_OK && data != null) {
            Uri tree = data.getData();
            if (tree != null) {
                try {
                    // Persisting the grant lets the picked folder stay usable after restarts. If
                    // this fails, the bridge is still notified with the tree URI.
                    getContentResolver().takePersistableUriPermission(
                            tree, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Throwable t) {
                    // ignore
                }
                if (bridge != null) bridge.onExportTreePicked(tree);
            }
        }
    }

    // ---- 状态发布：页面 DOM 状态 → 通知栏一行 ----
    // 每 1.5s 轮询页面的 aria-label / data-state / data-process-activity，
    // 把「现在在干嘛」编成一句话（带当前页标题）交给 DshService。
    private boolean statusPolling;
    /**
     * True while the last poll produced a non-empty line, so an empty result clears the service
     * status once instead of every 1.5 s.
     */
    private boolean conversationActive;

    /** 页面 JS：只读 DOM，返回编好的活动句或空串。 */
    static final String ACTIVITY_JS = "(function(){try{var withTitle=function(line){var t=(document.title||'').split(' \u2014 ')[0].trim();return (t&&t!=='DeepSeek Harness')?t+' \u00b7 '+line:line};var busy=false,i,btns=document.querySelectorAll('button[aria-label]');for(i=0;i<btns.length;i++){var la=btns[i].getAttribute('aria-label')||'';if(la==='\u505c\u6b62\u751f\u6210'||la==='\u505c\u6b62'){busy=true;break}}var rows=document.querySelectorAll('[data-state]');for(i=rows.length-1;i>=0;i--){var s=rows[i].getAttribute('data-state')||'';if(s==='running'||s==='preparing'||s==='pending'||s==='streaming'){busy=true;var n=rows[i].getAttribute('data-tool')||'';if(n)return withTitle('\u6b63\u5728\u8c03\u7528\u5de5\u5177 '+n)}}var acts=document.querySelectorAll('[data-process-activity]');for(i=acts.length-1;i>=0;i--){var t=(acts[i].textContent||'').trim();if(t.indexOf('\u6b63\u5728')===0){busy=true;var k=t.indexOf(' \u00b7 ');return withTitle(k>0?t.slice(0,k):t)}}if(!busy&&!document.querySelector('[data-streaming]'))return '';return withTitle('\u601d\u8003\u4e2d\u2026')}catch(e){return ''}})()";

    void startStatusWatch() {
        // A second call while already running does nothing, so at most one loop exists.
        if (statusPolling) return;
        statusPolling = true;
        ui.post(new Runnable() {
            @Override public void run() {
                if (!statusPolling) return;
                if (web != null) {
                    try {
                        web.evaluateJavascript(ACTIVITY_JS, new ValueCallback<String>() {
                            @Override public void onReceiveValue(String v) {
                                // The evaluateJavascript result is a JSON literal, so it is
                                // unquoted before the empty check.
                                String s = jsonUnquote(v);
                                if (!s.isEmpty()) {
                                    conversationActive = true;
                                    DshService.setStatus(s);
                                } else if (conversationActive) {
                                    conversationActive = false;
                                    DshService.setStatus("");
                                }
                            }
                        });
                    } catch (Throwable t) { /* 页面未就绪 */ }
                }
                // Re-posted even when evaluation throws, so the loop survives a page that is not
                // yet ready.
                ui.postDelayed(this, 1500);
            }
        });
    }

    /** 页面可交互后短暂显示「已就绪」，随后 watcher 把状态接回去。 */
    void announceReady() {
        // Each completion path calls this and schedules its own clear, so the ready status lasts
        // about 4 s after the latest call.
        DshService.setStatus("已就绪");
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                // If the watcher has reported activity meanwhile, its line is kept.
                if (!conversationActive) DshService.setStatus("");
            }
        }, 4000);
    }

    /** evaluateJavascript 回传的是 JSON 字符串字面量（带首尾引号 + 转义），解出原文。 */
    static String jsonUnquote(String v) {
        if (v == null) return "";
        v = v.trim();
        if (v.isEmpty() || v.equals("null")) return "";
        if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') {
            v = v.substring(1, v.length() - 1);
        }
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(++i);
                switch (n) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        // i points at the 'u', so four hex digits need positions i+1 to i+4. Short
                        // or invalid input keeps a literal 'u' and the following characters are
                        // copied as plain text.
                        if (i + 4 < v.length()) {
                            try {
                                sb.append((char) Integer.parseInt(
                                        v.substring(i + 1, i + 5), 16));
                                i += 4;
                            } catch (NumberFormatException e) { sb.append(n); }
                        } else sb.append(n);
                        break;
                    default: sb.append(n);
                }
            } else sb.append(c);
        }
        return sb.toString();
    }

    /** 更新进度推给 WebView 自己渲染（window.__valvaliaUpdate）。 */
    @Override
    public void onUpdate(final String phase, final int pct, final String msg) {
        // Known percentages move the boot bar only while it is active; otherwise a non-empty
        // message just replaces the boot text.
        if (pct >= 0 && boot != null && !boot.isDone()) {
            boot.percent(pct / 100f, msg);
        } else if (msg != null && !msg.isEmpty()) {
            bootStage(msg);
        }
        // The call is guarded by window.__valvaliaUpdate existing, so pages without the handler
        // ignore it. Strings go through quote so messages cannot break the script.
        evalJs("window.__valvaliaUpdate&&window.__valvaliaUpdate({"
                + "phase:" + quote(phase) + ",pct:" + pct + ",msg:" + quote(msg)
                + ",version:" + quote(DshService.version())
                + ",updating:" + DshService.isUpdating() + "})");
        // 更新完成后重启 dsh 以启用新版本；引导安装期间不重启
        if ("done".equals(phase) && !DshService.bootstrapping) {
            // After a finished update outside bootstrap, dsh is restarted 1.5 s later so the new
            // binary runs.
            ui.postDelayed(new Runnable() { @Override public void run() { restartDsh(); } }, 1500);
        }
    }

    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
        return b.toString();
    }

    /** Log view shown by the boot screen. */
    TextView logView;
    /**
     * Scroll container for logView, built in buildUi and owned by the boot screen from then on.
     */
    ScrollView logScroll;

    // --- boot screen drivers ---

    /** 只换开屏页文字，进度位置不动。 */
    void bootStage(String text) {
        // Ignored once the boot screen has completed, so late messages do not change a finished
        // screen.
        if (boot != null && text != null && !text.isEmpty() && !boot.isDone()) {
            boot.indeterminate(boot.position(), text);
        }
    }

    /** 有文字则换文字，有进度才动进度。 */
    void bootProgress(int pct, String text) {
        if (boot == null || boot.isDone()) return;
        if (text != null && !text.isEmpty()) boot.stage(text);
        if (pct >= 0) boot.progress(pct / 100f);
    }

    /** Finish the boot screen and hide it shortly after. */
    void bootComplete() {
        // Guarded by isDone, so the WebView callbacks and load checks can all call it safely and
        // only the first one acts.
        if (boot == null || boot.isDone()) return;
        boot.complete();
        // complete() runs at once, and the hide is deferred by 220 ms.
        ui.postDelayed(new Runnable() { @Override public void run() {
            DshLog.p(TAG, "[dshtool] 开屏页隐藏");
            if (boot != null) boot.hide();
        } }, 220);
    }

    void bootFailed(String message) {
        if (boot == null) return;
        // The retry action shows the boot screen again at 2% indeterminate before restarting dsh.
        boot.fail(message != null && !message.isEmpty() ? message : "启动失败", new BootScreen.Retry() {
            @Override public void run() {
                if (boot != null) {
                    boot.showAgain();
                    boot.indeterminate(0.02f, "重新启动 dsh…");
                }
                restartDsh();
            }
        });
    }

    /** Restart the dsh process so a freshly updated binary is actually in use. */
    void restartDsh() {
        // Stops the service, then starts it again 900 ms later through startDsh on the main
        // looper.
        try {
            stopService(new Intent(this, DshService.class));
        } catch (Throwable ignored) {}
        ui.postDelayed(new Runnable() { @Override public void run() {
            startDsh();
        } }, 900);
    }

    int dp(int v) {
        // Rounds to the nearest pixel: at density 2.75, dp(2) is 5.5 + 0.5, giving 6, and dp(16)
        // is 44 + 0.5, giving 44.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
