/*
 * Tests the page bridge's runShell and killShell by reading back the scripts that the app
 * evaluates in the WebView through RecordingWebView. Output and results come back asynchronously
 * as window.__valvaliaShellChunk and window.__valvaliaShellResult calls keyed by the shell id.
 * received decodes the string argument of each such call, and result polls until the first result
 * for an id appears. Each test launches a loaded host with SCRIPTS cleared and closes it
 * afterwards.
 */
package com.valvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The console runs commands with the device's /system/bin/sh (the stand-in from stubs/). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ShellTest {

    private AppHost host;
    private HostBridge bridge;

    @Before
    public void launch() throws Exception {
        // SCRIPTS is static, so calls left over from earlier tests would otherwise mix with this
        // test's results.
        RecordingWebView.SCRIPTS.clear();
        host = LaunchTest.launchLoaded();
        bridge = BridgeFilesTest.pageBridge(host);
    }

    @After
    public void closeApp() throws Exception {
        host.close();
    }

    /** The string that the page hook received for the shell id, one per call. */
    private static List<String> received(String hook, String id) {
        List<String> out = new ArrayList<>();
        // The second argument is what follows this prefix, minus the closing parenthesis; wrapping
        // it in brackets lets JSONArray parse the JSON string literal, and getString(0) decodes
        // it.
        String head = "window." + hook + "(\"" + id + "\", ";
        for (String s : RecordingWebView.calls(hook)) {
            int at = s.indexOf(head);
            if (at < 0) continue;
            try {
                out.add(new JSONArray("[" + s.substring(at + head.length(), s.length() - 1) + "]").getString(0));
            } catch (JSONException e) {
                // An argument that is not valid JSON fails the test, with the whole script as the
                // message.
                throw new AssertionError(s, e);
            }
        }
        return out;
    }

    private JSONObject result(String id) throws Exception {
        // Waits up to 20 s of host time; only the first result for the id is used.
        assertTrue(host.until(() -> !received("__valvaliaShellResult", id).isEmpty(), 20_000));
        return new JSONObject(received("__valvaliaShellResult", id).get(0));
    }

    @Test
    public void runShellStreamsChunksAndEndsWithItsExitCodeAndOutput() throws Exception {
        // The command runs in the cwd "sub", resolved inside the workspace, so that folder must
        // exist.
        new File(DshService.workspaceDir(), "sub").mkdirs();

        String id = bridge.runShell("echo one; echo two >&2; echo \"$PWD\"; exit 3", "sub");

        JSONObject r = result(id);
        // stderr lands in the same stream as stdout, in order, and $PWD prints the canonical path;
        // the chunks joined together equal the full output.
        String out = "one\ntwo\n" + new File(DshService.workspaceDir(), "sub").getCanonicalPath() + "\n";
        assertEquals(out, String.join("", received("__valvaliaShellChunk", id)));
        // Exit 3 is passed through as the code and is not ok, and the cwd comes back as
        // "/root/sub", with the workspace shown as /root.
        assertEquals(3, r.getInt("code"));
        assertFalse(r.getBoolean("ok"));
        assertEquals(out, r.getString("output"));
        assertEquals("/root/sub", r.getString("cwd"));
    }

    @Test
    public void killShellStopsARunningCommandAndTheResultSaysSo() throws Exception {
        // read line blocks on stdin; the test waits for the "waiting" chunk so the kill arrives
        // while the command is still running.
        String id = bridge.runShell("echo waiting; read line", "");
        assertTrue(host.until(() -> received("__valvaliaShellChunk", id).contains("waiting\n"), 20_000));

        bridge.killShell(id);

        JSONObject r = result(id);
        assertTrue(r.getBoolean("stopped"));
        assertFalse(r.getBoolean("ok"));
        assertNotEquals(0, r.getInt("code"));
    }

    @Test
    public void aCommandThatPrintsNothingIsEndedAtTheTwoMinuteTimeout() throws Exception {
        // read line prints nothing and never ends, so only the timeout ends it: the result must
        // arrive within 130 s, marked timedOut, with at least 120_000 ms elapsed.
        String id = bridge.runShell("read line", "");

        assertTrue(host.until(() -> !received("__valvaliaShellResult", id).isEmpty(), 130_000));
        JSONObject r = new JSONObject(received("__valvaliaShellResult", id).get(0));
        assertTrue(r.getBoolean("timedOut"));
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getLong("ms") >= 120_000);
    }

    @Test
    public void anEmptyCommandDoesNothing() throws Exception {
        // A command of only whitespace sends nothing for its id within a second, and a following
        // "true" still runs and exits 0.
        String id = bridge.runShell("   ", "");
        host.turn(1_000);

        assertTrue(received("__valvaliaShellResult", id).isEmpty());
        assertTrue(received("__valvaliaShellChunk", id).isEmpty());
        assertEquals(0, result(bridge.runShell("true", "")).getInt("code"));
    }
}
