package com.valvalia;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/** App log: an in-memory line buffer, logcat echo and an on-disk file. */
final class DshLog {

	private static final int MAX_LINES = 500;

	/**
	 * 512 KiB, compared only by init(); write() adds to written but never compares it.
	 */
	private static final long MAX_FILE = 512 * 1024;

	/** When set, info lines are echoed to logcat too. Errors and warnings always are. */
	static volatile boolean verbose = false;

	/** Recent lines, oldest first, capped at MAX_LINES. */
	private static final LinkedList<String> LINES = new LinkedList<String>();

	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized write().
	 */
	private static final SimpleDateFormat TS = new SimpleDateFormat("HH:mm:ss", Locale.US);

	private static File file;

	private static long written;

	private DshLog() {}

	/** Attach the on-disk sink. Files land under <dir>/log/. Idempotent. */
	static synchronized void init(File dir) {
		// The first non-null dir wins and later calls return at once. If mkdirs fails, disk
		// logging stays off.
		if (file != null || dir == null) return;
		File d = new File(dir, "log");
		if (!d.isDirectory() && !d.mkdirs()) return;
		file = new File(d, "dshtool.log");
		written = file.length();
		if (written > MAX_FILE) {
			// Start fresh rather than grow without bound.
			if (file.delete()) written = 0;
		}
	}

	static void i(String tag, String msg) { write("I", tag, msg); }

	/** Progress line: always echoed to logcat and written to disk. */
	static void p(String tag, String msg) { write("P", tag, msg); }

	/** Raw output line, echoed to logcat and cut to 900 characters. */
	static void raw(String line) {
		if (line == null) return;
		// Raw lines go only to logcat, never to the buffer or the file.
		Log.i("dshtool", "[dsh-out] " + (line.length() > 900 ? line.substring(0, 900) + "…" : line));
	}

	static void w(String tag, String msg) { write("W", tag, msg); }

	static void e(String tag, String msg) { write("E", tag, msg); }

	private static synchronized void write(String lvl, String tag, String msg) {
		String line = TS.format(new Date()) + " " + lvl + "/" + tag + " "
				+ (msg == null ? "" : msg);
		// Drops the oldest line so the buffer never holds more than 500.
		if (LINES.size() >= MAX_LINES) LINES.removeFirst();
		LINES.addLast(line);
		if ("E".equals(lvl)) {
			Log.e("dshtool", line);
		} else if ("W".equals(lvl)) {
			Log.w("dshtool", line);
		} else if ("P".equals(lvl) || verbose) {
			Log.i("dshtool", line);
		}
		if (file == null) return;
		// Only warnings, errors and progress lines go to disk.
		if (!"E".equals(lvl) && !"W".equals(lvl) && !"P".equals(lvl)) return;
		Writer osw = null;
		try {
			// Opened in append mode for each line and closed again, so each line is on disk when
			// write returns. A file deleted by clear() is created again here.
			osw = new OutputStreamWriter(
					new FileOutputStream(file, true), "UTF-8");
			osw.write(line);
			osw.write('\n');
			osw.flush();
			written += line.getBytes("UTF-8").length + 1;
		} catch (IOException ex) {
			// Never let a file failure take the app down.
		} finally {
			if (osw != null) {
				try { osw.close(); } catch (IOException ex) {}
			}
		}
	}

	/** Current log file (may be null before init). */
	static synchronized File file() {
		return file;
	}

	/** The most recent buffered lines, oldest first, newline-joined. */
	static synchronized String lines(int maxLines) {
		// A maxLines below 1 still returns the last line.
		int n = Math.max(1, maxLines);
		int from = Math.max(0, LINES.size() - n);
		StringBuilder out = new StringBuilder();
		for (String l : LINES.subList(from, LINES.size())) {
			out.append(l).append('\n');
		}
		return out.toString();
	}

	/** The last [n] buffered lines, oldest first, newline-joined. */
	static synchronized String tail(int n) {
		// An n of 0 or less returns an empty string.
		int from = Math.max(0, LINES.size() - Math.max(0, n));
		StringBuilder out = new StringBuilder();
		for (int i = from; i < LINES.size(); i++) {
			out.append(LINES.get(i)).append('\n');
		}
		return out.toString();
	}

	/** Drop the buffered lines and delete the on-disk file. */
	static synchronized void clear() {
		LINES.clear();
		// The file stays attached, so later warnings, errors and progress lines start a new file.
		if (file != null && file.exists()) file.delete();
		written = 0;
	}
}
