/*
 * Builds a full-screen launch overlay in code and drives it from the caller's boot steps. The
 * caller reports progress through band/progress, percent, indeterminate and stage, then ends with
 * complete or fail. These methods update the shared fields value, from, to, precise and done on
 * the calling thread, then post the view changes to the main looper. BootBar draws the rail, and
 * Notifier forwards the stage or failure text to DshService.setStatus and cancels the notification
 * under NOTIFICATION_ID. Once percent has been called, precise blocks band and indeterminate until
 * fail or showAgain clears it, or complete sets done.
 */
package com.valvalia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

/** Full-screen launch screen: artwork, a progress bar, the current stage and a retry button. */
final class BootScreen {

	private static final String CHANNEL = "valvalia-boot-v2";

	/**
	 * Package-visible; Notifier.done cancels the notification posted under this id.
	 */
	static final int NOTIFICATION_ID = 25202;

	/**
	 * Night background, also used before applyTheme runs; applyTheme picks a light colour instead
	 * outside night mode.
	 */
	private static final int BG = 0xFF0E1013;

	/**
	 * Night-mode stage colour; the light-mode counterpart is a literal repeated in applyTheme and
	 * in each progress method.
	 */
	private static final int STAGE_COLOR = 0xFF9AA6B8;

	private static final int HINT_COLOR = 0xFF5C6472;

	private static final int FAIL_COLOR = 0xFFFF8A8A;

	private static final int READY_COLOR = 0xFF7FB2FF;

	private final Context context;

	private final TextView stageView;

	private final TextView retryButton;

	private final TextView logButton;

	private final FrameLayout logPanel;

	private final ScrollView logScroll;

	private final TextView logView;

	private final BootBar bar;

	private final FrameLayout layer;

	private final ArtView art;

	private final Notifier notifier;

	/**
	 * Progress methods change fields on the calling thread and post their view work here, so every
	 * view update runs on the main thread.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());

	/**
	 * Run by resume() when the finished screen is tapped; while null, those taps do nothing.
	 */
	private Runnable onReturn;

	/**
	 * Set by complete and cleared by fail. It gates the return taps and stage(), and lets band and
	 * indeterminate apply again even in precise mode.
	 */
	private boolean done;

	/**
	 * True from fail's posted block until retry is tapped; applyTheme and indeterminate then leave
	 * the stage colour alone so the failure colour stays.
	 */
	private boolean failedNow;

	/**
	 * Cached by applyTheme and read by the posted blocks to pick between each night/light colour
	 * pair.
	 */
	private boolean night;

	private TextView notifHint;

	/**
	 * Set by percent; while set and not done, band and indeterminate return early.
	 */
	private boolean precise;

	/**
	 * logScroll is added as a child of logPanel, so it must not already have a parent when passed
	 * in, or addView throws.
	 */
	BootScreen(Context context, TextView logView, ScrollView logScroll) {
		this.context = context;
		this.logView = logView;
		this.logScroll = logScroll;
		notifier = new Notifier(context);
		layer = new FrameLayout(context);
		layer.setBackgroundColor(BG);

		LinearLayout center = new LinearLayout(context);
		center.setOrientation(LinearLayout.VERTICAL);
		center.setGravity(Gravity.CENTER_HORIZONTAL);
		art = new ArtView(context, artwork(context));
		center.addView(art, new LinearLayout.LayoutParams(dp(context, ART_DP), dp(context, ART_DP)));
		center.addView(space(context, 30));

		bar = new BootBar(context);
		center.addView(
				bar,
				new LinearLayout.LayoutParams(dp(context, BAR_DP), dp(context, BAR_H_DP)));

		stageView = new TextView(context);
		stageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		stageView.setTextColor(STAGE_COLOR);
		stageView.setGravity(Gravity.CENTER);
		// Stage text is one line, ellipsized in the middle; fail switches it to multi-line so the
		// whole reason shows, and retry switches it back.
		stageView.setSingleLine(true);
		stageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		stageView.setPadding(dp(context, 32), dp(context, 16), dp(context, 32), 0);
		stageView.setText("正在准备…");
		center.addView(
				stageView,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		retryButton = new TextView(context);
		retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		retryButton.setTextColor(0xFFD6DEEB);
		retryButton.setText("重试");
		retryButton.setGravity(Gravity.CENTER);
		retryButton.setPadding(
				dp(context, 30), dp(context, 11), dp(context, 30), dp(context, 11));
		GradientDrawable btn = new GradientDrawable();
		btn.setCornerRadius(dp(context, 20));
		btn.setStroke(dp(context, 1), 0xFF3B424E);
		btn.setColor(0x1AFFFFFF);
		retryButton.setBackground(btn);
		// Hidden until fail makes it visible.
		retryButton.setVisibility(View.GONE);
		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.topMargin = dp(context, 18);
		center.addView(retryButton, rlp);

		FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		clp.gravity = Gravity.CENTER;
		layer.addView(center, clp);

		logButton = new TextView(context);
		logButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		logButton.setTextColor(HINT_COLOR);
		logButton.setText("查看日志");
		logButton.setPadding(
				dp(context, 20), dp(context, 14), dp(context, 20), dp(context, 14));
		logButton.setVisibility(View.GONE);
		FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		blp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		blp.bottomMargin = dp(context, 16);
		layer.addView(logButton, blp);

		// Added after the column and log button, so when visible it covers them and fills the
		// whole screen.
		logPanel = new FrameLayout(context);
		logPanel.setBackgroundColor(BG);
		logPanel.setVisibility(View.GONE);
		logPanel.addView(
				logScroll,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView close = new TextView(context);
		close.setText("收起日志  ✕");
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		close.setTextColor(0xFFB6C0CF);
		close.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.TOP | Gravity.END;
		flp.topMargin = dp(context, 8);
		logPanel.addView(close, flp);
		layer.addView(
				logPanel,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Shown when the app's notifications are disabled; tapping it opens
		// the system notification settings for this app.
		notifHint = new TextView(context);
		notifHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		notifHint.setTextColor(HINT_COLOR);
		notifHint.setText("通知已关闭 · 点此开启");
		notifHint.setPadding(
				dp(context, 20), dp(context, 10), dp(context, 20), dp(context, 10));
		notifHint.setVisibility(View.GONE);
		FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		hlp.bottomMargin = dp(context, 60);
		layer.addView(notifHint, hlp);
		notifHint.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				try {
					Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, BootScreen.this.context.getPackageName());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					BootScreen.this.context.startActivity(intent);
				} catch (Throwable t) {
					Log.w("valvalia", "notification settings: " + t);
				}
			}
		});
		// Visibility is decided once here from Notifier.enabled; an error while checking counts as
		// disabled, so the hint shows.
		refreshNotifHint();

		logButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Loads a snapshot at tap time; DshLog keeps at most 500 lines, so this takes the
				// whole buffer, and the panel does not update while open.
				logView.setText(DshLog.lines(500));
				logPanel.setVisibility(View.VISIBLE);
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				logPanel.setVisibility(View.GONE);
			}
		});
		// Tap the finished screen to head back to valvalia's own surface.
		art.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (done) resume();
			}
		});
		stageView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (done) resume();
			}
		});

		// A full 0..1 band, so progress() before any band() maps straight to bar position.
		to = 1f;
		applyTheme();
	}

	/**
	 * Reads the night bit of uiMode and reapplies every themed colour; the stage colour is left as
	 * is after a failure and becomes the ready colour once done.
	 */
	void applyTheme() {
		night = (context.getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		int bg = night ? BG : 0xFFF7F8FA;
		int stage = night ? STAGE_COLOR : 0xFF5A6472;
		int hint = night ? HINT_COLOR : 0xFF98A2B3;
		int ok = night ? READY_COLOR : 0xFF2563EB;
		layer.setBackgroundColor(bg);
		logPanel.setBackgroundColor(bg);
		if (!failedNow) stageView.setTextColor(done ? ok : stage);
		logButton.setTextColor(hint);
		notifHint.setTextColor(hint);
		retryButton.setTextColor(night ? 0xFFD6DEEB : 0xFF1F2430);
		bar.setNight(night);
		// The log view follows the system theme as well.
		logView.setTextColor(night ? 0xFFD8FFD8 : 0xFF1E293B);
		logView.setBackgroundColor(bg);
	}

	View view() {
		return layer;
	}

	/** Callback run when the user taps the finished screen. */
	void setOnReturn(Runnable r) {
		onReturn = r;
	}

	boolean isVisible() {
		return layer.getVisibility() == View.VISIBLE;
	}

	boolean isDone() {
		return done;
	}

	boolean logVisible() {
		return logPanel.getVisibility() == View.VISIBLE;
	}

	void closeLog() {
		logPanel.setVisibility(View.GONE);
	}

	/** Reveal and show progress so far (used when the job already finished). */
	void showAgain() {
		// Leave precise mode so band and indeterminate updates take effect again.
		precise = false;
		logPanel.setVisibility(View.GONE);
		layer.setVisibility(View.VISIBLE);
		// Raises the layer above its siblings in its parent so the overlay is on top.
		layer.bringToFront();
		if (done) {
			stageView.setTextColor(night ? READY_COLOR : 0xFF2563EB);
			stageView.setText("启动完成 · 点此回到界面");
			logButton.setText("查看日志");
		}
	}

	/** Hide again once acknowledged. */
	void hide() {
		layer.setVisibility(View.GONE);
	}

	/**
	 * Last bar position, 0..1. Posted runnables read the field when they run, so they draw the
	 * newest value rather than the value at post time.
	 */
	private float value;

	private float from = 0f;

	private float to = 1f;

	/** Map subsequent progress()/progress-driven stages into [a,b]. */
	void band(float a, float b) {
		if (precise && !done) return; // precise progress owns the position
		from = a;
		to = b;
		value = a;
		ui.post(new Runnable() {
			@Override public void run() {
				bar.setIndeterminate(false);
				bar.setValue(value);
			}
		});
	}

	/** Progress within the current band, 0..1. */
	void progress(float withinBand) {
		float f = Math.max(0f, Math.min(1f, withinBand));
		final float v = from + (to - from) * f;
		// Equal or lower values are dropped with no post, so the bar only grows within a band.
		if (v <= value) return;
		value = v;
		ui.post(new Runnable() {
			@Override public void run() {
				bar.setValue(value);
				notifier.progress(currentStage(), false, value);
			}
		});
	}

	/**
	 * Precise overall progress owned by the caller. Takes effect immediately,
	 * overriding any band, and never moves the bar backwards; band() and
	 * indeterminate() are ignored until fail() or showAgain().
	 */
	void percent(float v, final String label) {
		// Always takes the full 0..1 range and keeps the larger value, so percent(0.3) then
		// percent(0.2) leaves 0.3; a null or empty label keeps the current stage text.
		precise = true;
		from = 0f;
		to = 1f;
		float f = Math.max(0f, Math.min(1f, v));
		if (f > value) value = f;
		ui.post(new Runnable() {
			@Override public void run() {
				// Once complete has run, the bar and text stay at the completion state.
				if (done) return;
				bar.setIndeterminate(false);
				bar.setValue(value);
				if (label != null && !label.isEmpty()) {
					stageView.setTextColor(night ? STAGE_COLOR : 0xFF5A6472);
					stageView.setText(label);
				}
				notifier.progress(currentStage(), false, value);
			}
		});
	}

	/** Current bar position, 0..1. */
	float position() {
		return value;
	}

	/** Switch to a moving wave for a long unquantified step. */
	void indeterminate(float floor, final String label) {
		if (precise && !done) return;
		from = floor;
		to = Math.max(floor, 1f);
		value = floor;
		ui.post(new Runnable() {
			@Override public void run() {
				bar.setValue(floor);
				bar.setIndeterminate(true);
				// The label is still set after a failure, but the colour is kept until retry
				// clears failedNow.
				if (!failedNow) {
					stageView.setTextColor(night ? STAGE_COLOR : 0xFF5A6472);
				}
				stageView.setText(label);
				notifier.progress(label, true, floor);
			}
		});
	}

	/**
	 * Changes only the text and status; it is ignored after complete so the completion message
	 * stays.
	 */
	void stage(final String label) {
		ui.post(new Runnable() {
			@Override public void run() {
				if (done) return;
				stageView.setTextColor(night ? STAGE_COLOR : 0xFF5A6472);
				stageView.setText(label);
				notifier.progress(label, bar.isIndeterminate(), value);
			}
		});
	}

	/**
	 * Called only from posted runnables, so it reads the view on the main thread.
	 */
	private String currentStage() {
		CharSequence text = stageView.getText();
		return text == null ? "" : text.toString();
	}

	void complete() {
		// Set at once rather than in the post, so taps and gates switch before the view catches
		// up.
		done = true;
		value = 1f;
		ui.post(new Runnable() {
			@Override public void run() {
				bar.setIndeterminate(false);
				bar.setValue(1f);
				stageView.setTextColor(night ? READY_COLOR : 0xFF2563EB);
				stageView.setText("启动完成 · 点此回到界面");
				notifier.done();
			}
		});
	}

	interface Retry {
		void run();
	}

	/**
	 * Clearing precise lets the next band or indeterminate take effect after a retry. Each call
	 * replaces the retry listener, so only the latest Retry runs; the log button stays visible
	 * after retry.
	 */
	void fail(String reason, final Retry retry) {
		done = false;
		precise = false;
		ui.post(new Runnable() {
			@Override public void run() {
				bar.setIndeterminate(false);
				bar.setFailed(true);
				failedNow = true;
				stageView.setTextColor(night ? FAIL_COLOR : 0xFFB42318);
				stageView.setText(reason);
				stageView.setSingleLine(false);
				stageView.setEllipsize(null);
				retryButton.setVisibility(View.VISIBLE);
				logButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						retryButton.setVisibility(View.GONE);
						failedNow = false;
						stageView.setTextColor(night ? STAGE_COLOR : 0xFF5A6472);
						stageView.setText("正在重试…");
						stageView.setSingleLine(true);
						stageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
						bar.setFailed(false);
						retry.run();
					}
				});
				// Closes an open log panel so the failure message and retry button are seen.
				logPanel.setVisibility(View.GONE);
				notifier.failed(reason);
			}
		});
	}

	Notification lastNotification() {
		return notifier.last();
	}

	void repostNotification() {
		notifier.resume();
	}

	void suspendNotification() {
		notifier.suspend();
	}

	void clearNotification() {
		notifier.done();
	}

	void stop() {
	}

	/**
	 * Cancels the boot notification through Notifier.done.
	 */
	void dispose() {
		notifier.done();
	}

	private void refreshNotifHint() {
		if (notifHint == null) return;
		notifHint.setVisibility(notifier.enabled() ? View.GONE : View.VISIBLE);
	}

	private void resume() {
		if (onReturn != null) onReturn.run();
	}

	/** Artwork from assets, or null if unavailable (the art view then draws nothing). */
	private static Bitmap artwork(Context context) {
		try (InputStream in = context.getAssets().open("boot.png")) {
			return BitmapFactory.decodeStream(in);
		} catch (Throwable t) {
			Log.w("valvalia", "boot.png unavailable: " + t);
			return null;
		}
	}

	/**
	 * Scales by display density and rounds; at density 2.75, dp 6 gives round(16.5) = 17 px.
	 */
	private static int dp(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Fixed-height vertical gap for the centered column. */
	private static View space(Context context, int heightDp) {
		View v = new View(context);
		// One pixel wide; only the height matters in the vertical column.
		v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(context, heightDp)));
		return v;
	}

	private static final int ART_DP = 196;

	private static final int BAR_DP = 224;

	private static final int BAR_H_DP = 6;

	/** Artwork drawn into a centered rounded square. */
	private static final class ArtView extends View {

		private final Bitmap bitmap;

		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

		private final RectF dst = new RectF();

		private final Path clip = new Path();

		ArtView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
		}

		/**
		 * Uses the largest centred square; a 600×500 view gives side 500, dst (50, 0, 550, 500)
		 * and corner radius 10. The whole bitmap is scaled into that square whatever its aspect
		 * ratio.
		 */
		@Override protected void onDraw(Canvas canvas) {
			if (bitmap == null) return;
			// Scale the whole bitmap into the centered view square.
			float w = getWidth();
			float h = getHeight();
			float s = Math.min(w, h);
			dst.set((w - s) / 2f, (h - s) / 2f, (w + s) / 2f, (h + s) / 2f);
			clip.reset();
			clip.addRoundRect(dst, s * 0.02f, s * 0.02f, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(clip);
			android.graphics.Rect src = new android.graphics.Rect(
					0, 0, bitmap.getWidth(), bitmap.getHeight());
			canvas.drawBitmap(bitmap, src, dst, paint);
			canvas.restore();
		}
	}

	/**
	 * Indeterminate mode marches a short soft-edged highlight across the
	 * rail; determinate mode draws a gradient fill. A failed bar shows only
	 * the track.
	 */
	private static final class BootBar extends View {

		private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final Paint sweep = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final RectF rect = new RectF();

		private final Handler ui = new Handler(Looper.getMainLooper());

		/**
		 * Stored unclamped; onDraw clamps it to 0..1.
		 */
		private float value;

		private boolean indeterminate;

		/** Highlight head position in [-0.3, 1.3] for a full traversal. */
		private float phase;

		/**
		 * Advances phase 0.02 per 16 ms tick, so one pass from -0.3 to 1.3 takes 80 ticks, about
		 * 1.3 s. The loop stops itself once indeterminate is off.
		 */
		private final Runnable tick = new Runnable() {
			@Override public void run() {
				if (!indeterminate) return;
				phase += 0.02f;
				if (phase > 1.3f) phase = -0.3f;
				invalidate();
				ui.postDelayed(this, 16);
			}
		};

		private boolean failed;

		BootBar(Context context) {
			super(context);
			track.setColor(0xFF22262E);
			// Highlight band: transparent → white@40% → transparent.
			sweep.setShader(new android.graphics.LinearGradient(0, 0, 1, 0,
					new int[] { 0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF },
					new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
			setFailed(false);
		}

		/**
		 * In indeterminate mode, no redraw is needed here because tick redraws each frame.
		 */
		void setValue(float v) {
			value = v;
			if (!indeterminate) invalidate();
		}

		void setNight(boolean night) {
			track.setColor(night ? 0xFF22262E : 0xFFE2E6EC);
			invalidate();
		}

		/**
		 * When failed, onDraw stops after the track; each determinate draw sets a fresh fill
		 * shader anyway.
		 */
		void setFailed(boolean f) {
			failed = f;
			fill.setShader(f ? null : new android.graphics.LinearGradient(0, 0, 0, 1,
					0xFF3B82F6, 0xFF60A5FA, Shader.TileMode.CLAMP));
			fill.setColor(0xFFFF6B6B);
			invalidate();
		}

		void setIndeterminate(boolean on) {
			// Repeating the same mode returns early, so an already running loop is not restarted
			// and phase is not reset.
			if (indeterminate == on) return;
			indeterminate = on;
			// Removing first keeps at most one tick loop queued.
			ui.removeCallbacks(tick);
			if (on) {
				// Starting at -0.3 lets the highlight enter from off the left edge.
				phase = -0.3f;
				ui.post(tick);
			}
			invalidate();
		}

		boolean isIndeterminate() {
			return indeterminate;
		}

		@Override protected void onDetachedFromWindow() {
			// Stops the tick loop so the handler no longer reposts it after the view leaves the
			// window.
			ui.removeCallbacks(tick);
			super.onDetachedFromWindow();
		}

		@Override protected void onDraw(Canvas canvas) {
			float h = getHeight();
			// A radius of half the height makes the track and fill pill-shaped.
			float r = h / 2f;
			rect.set(0, 0, getWidth(), h);
			canvas.drawRoundRect(rect, r, r, track);
			if (failed) return;
			if (indeterminate) {
				float band = getWidth() * 0.32f;
				// The highlight is 32% of the width. With width 600 the band is 192, so phase -0.3
				// puts x at -429.6 and phase 1.3 at 837.6, both off the rail.
				float x = phase * (getWidth() + band) - band;
				sweep.setShader(new android.graphics.LinearGradient(x, 0, x + band, 0,
						new int[] { 0x333B82F6, 0xFF60A5FA, 0x333B82F6 },
						new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
				rect.set(x, 0, x + band, h);
				canvas.save();
				// Clipped to the rail so the highlight never draws past either end.
				rect.set(Math.max(0, x), 0, Math.min(getWidth(), x + band), h);
				canvas.drawRoundRect(rect, r, r, sweep);
				canvas.restore();
				return;
			}
			// Fill width is the clamped value times the width; value 0.4 on a 600 px bar gives
			// 240, and 0 draws nothing.
			float fw = getWidth() * Math.max(0f, Math.min(1f, value));
			if (fw <= 0) return;
			fill.setShader(new android.graphics.LinearGradient(0, 0, 0, h,
					0xFF3B82F6, 0xFF60A5FA, Shader.TileMode.CLAMP));
			rect.set(0, 0, fw, h);
			canvas.drawRoundRect(rect, r, r, fill);
		}
	}

	/** Forwards boot status to the service and cancels the boot notification. */
	private static final class Notifier {

		private final Context context;

		Notifier(Context context) {
			// Holds the application context rather than the one passed in.
			this.context = context.getApplicationContext();
		}

		private NotificationManager manager() {
			return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		/** False when the user disabled this app's notifications. */
		boolean enabled() {
			// Any error counts as disabled, which shows the notification hint.
			try {
				return manager().areNotificationsEnabled();
			} catch (Throwable t) {
				return false;
			}
		}

		/**
		 * Only the stage text is used; indeterminate and value are not.
		 */
		void progress(String stage, boolean indeterminate, float value) {
			// Only the stage text is forwarded to the service status.
			DshService.setStatus(stage);
		}

		void done() {
			try {
				manager().cancel(NOTIFICATION_ID);
			} catch (Throwable ignored) {
			}
		}

		void failed(String reason) {
			// Forward the failure text, or a default hint, to the service status.
			DshService.setStatus(reason == null || reason.isEmpty()
					? "启动失败，点开应用重试" : reason);
		}

		Notification last() {
			return null;
		}

		void repost() {
		}

		void suspend() {
		}

		void resume() {
		}

	}

}
