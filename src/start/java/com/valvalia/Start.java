package com.valvalia;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric, with AppHost playing the host's part, prints
 * what a user would see and keeps the app running for -Dseconds=N (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("seconds", "20"));
        // Robolectric writes a debug line to stderr for each broadcast; the start shows the app.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        AppHost host = AppHost.launch();
        host.print = true;
        host.turn(seconds * 1000);
        System.out.println("-- the app goes to the background");
        host.controller.pause().stop();
        host.turn(500);
        host.close();
    }
}
