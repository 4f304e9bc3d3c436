package com.valvalia;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** WebView shadow for tests that keeps every URL the app loads and script it evaluates, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    static final List<String> LOADS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        LOADS.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The scripts that call the page hook name, e.g. "__valvaliaUpdate". */
    static List<String> calls(String hook) {
        List<String> out = new ArrayList<>();
        for (String s : SCRIPTS) if (s.startsWith("window." + hook)) out.add(s);
        return out;
    }
}
