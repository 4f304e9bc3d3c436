package com.valvalia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * 前台服务：在应用私有目录解压 dsh 运行时并后台运行，抓取本地 Web 地址。
 * 全程使用 Android 平台自带 Java API，不依赖 AndroidX。
 */
public class DshService extends Service {

    // SharedPreferences 键
    public static final String PREFS = "dshtool";
    /**
     * runLoop clears this key, publishUrl sets it, and onCreate reads it together with KEY_STATE
     * to choose the first notification text.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_ERROR = "error";
    public static final String KEY_STATE = "state";      // running | extracting | starting | error | updating
    public static final String KEY_PROGRESS = "progress"; // 0..100, -1 表示无进度
    public static final String KEY_PHASE = "phase";       // 更新阶段（check/download/...）
    public static final String KEY_MSG = "msg";           // 更新状态文案
    public static final String KEY_AVAIL = "avail";       // 可更新到的版本号
    public static final String KEY_AUTO = "autoUpdate";
    public static final String KEY_RESTART = "restartNeeded";
    public static final String KEY_UPDATED = "updatedVersion";

    // 发往本应用界面的广播（setPackage 限定本应用）
    public static final String ACTION_URL = "com.dshtool.DSH_URL";
    /**
     * A broadcast on ACTION_URL carries one kind of payload. publishUrl and rebroadcastUrl send
     * EXTRA_URL, fail sends EXTRA_ERROR, publishProgress sends EXTRA_PROGRESS alone, and
     * publishUpdate sends EXTRA_PROGRESS with EXTRA_PHASE and EXTRA_MSG.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_PHASE = "phase";
    public static final String EXTRA_MSG = "msg";

    /** 通知栏「停止」按钮发来的动作 */
    public static final String ACTION_STOP = "com.dshtool.DSH_STOP";
    /** 应用内触发热更 */
    public static final String ACTION_UPDATE = "com.dshtool.DSH_UPDATE";

    static final String TAG = "dshtool";
    static final Pattern URL_RE =
            Pattern.compile("https?://127\\.0\\.0\\.1:\\d{1,5}/\\S*");
    // 通知渠道；旧渠道 dsh 启动时删除
    static final String CHANNEL = "valvalia-service";
    static final String LEGACY_CHANNEL = "dsh";
    /**
     * startForeground and NotificationManager.notify both use this id, so every status update
     * replaces the one notification instead of adding another.
     */
    static final int NOTIF_ID = 1001;
    /** dsh 连续失败多少次后停止自动重试（防止无限拉起） */
    static final int MAX_RESTARTS = 3;

    // 静态状态（前台 Activity 读取）：当前状态文案与是否在更新
    static volatile String statusText = "";
    static volatile boolean uiForeground;      // 前台 Activity 显示时为 true，此时不显示常驻通知
    static volatile boolean bootstrapping;     // 首次装 dsh 进行中
    /**
     * Set by startUpdate and cleared in the update thread's finally block, so a second UI request
     * made while one is running returns false.
     */
    private static volatile boolean updatingFromUi;

    /**
     * Assigned in onCreate and nulled first in onDestroy. Static helpers copy it into a local
     * before use, so a concurrent onDestroy cannot null it between the check and the call.
     */
    static volatile DshService live;          // 当前运行中的 Service 实例
    volatile String currentUrl;               // 当前已就绪的 Web 地址（前台重连时重放）
    /**
     * Written by runOnce right after resolveWorkspace. workspaceDir trusts it only while the path
     * is still a directory.
     */
    static volatile File workDir;

    /** 当前工作区目录；未解析时退回服务的 filesDir，服务未运行则为 null。 */
    static File workspaceDir() {
        // Reads the volatile once so the isDirectory check and the return use the same value.
        File dir = workDir;
        if (dir != null && dir.isDirectory()) return dir;
        DshService svc = live;
        if (svc == null) return null;
        return svc.getFilesDir();
    }

    /**
     * Called from the activity. With no running service only the flag is stored, and onCreate
     * reads it later to decide whether to demote at once.
     */
    static void uiVisible(boolean visible) {
        uiForeground = visible;
        DshService s = live;
        if (s == null) return;
        if (visible) s.demote();   // 前台：去掉常驻通知，界面自己显示状态
        else s.promote();          // 后台：恢复常驻通知
    }

    /**
     * Re-enters the foreground with the last status text, for when the activity goes to the
     * background.
     */
    private void promote() {
        try {
            startForeground(NOTIF_ID, buildNotification(statusText, currentUrl));
        } catch (Throwable t) {
            // 系统可能拒绝 startForeground；保留原状态即可，不崩进程
            DshLog.w(TAG, "startForeground refused: " + t);
        }
    }
    /**
     * STOP_FOREGROUND_REMOVE drops the notification as well. The service and its worker thread
     * keep running, only without foreground status.
     */
    private void demote() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable t) {
            DshLog.w(TAG, "stopForeground refused: " + t);
        }
    }
    /** 对外可调用的状态通道：记下状态文案，并在服务运行时刷新通知。 */
    public static void setStatus(String text) {
        // A null text becomes an empty string, which buildNotification then replaces with its
        // default running text.
        String s = text == null ? "" : text.trim();
        DshService svc = live;
        statusText = s;
        if (svc != null) svc.updateNotification(s);
    }
    static String status() { return statusText; }
    static boolean isUpdating() { return updatingFromUi; }
    static String version() { return runningVersion; }

    /** 应用内「检查更新」：复用 dsh-update.js --check */
    static boolean checkUpdate() { return startUpdate("--check", 60_000); }
    /** 应用内「立即更新」：复用 dsh-update.js --update */
    static boolean applyUpdate() { return startUpdate("--update", 900_000); }

    /**
     * Returns false if there is no live service, if runOnce has not yet stored lastNode,
     * lastDshDir and lastEnv (they are set only after the version checks pass), or if a UI update
     * is in flight. The boolean only means the thread was started. Results arrive through
     * parseUpdateLine and publishUpdate. The timeout is 60 s for --check and 900 s for --update.
     */
    private static boolean startUpdate(final String action, final long timeoutMs) {
        final DshService svc = live;
        if (svc == null || svc.lastNode == null || svc.lastDshDir == null || svc.lastEnv == null) return false;
        if (updatingFromUi) return false;
        updatingFromUi = true;
        final File dshDir = svc.lastDshDir, node = svc.lastNode;
        final Map<String, String> env = svc.lastEnv;
        Thread t = new Thread(new Runnable() { public void run() {
            try { svc.runUpdater(dshDir, node, env, action, timeoutMs); }
            finally { updatingFromUi = false; }
        } }, "valvalia-update");
        t.setDaemon(true); t.start();
        return true;
    }
    /**
     * Set by ACTION_STOP and by onDestroy. runLoop and runOnce read it to tell a user stop from a
     * crash, which decides between a clean return and a retry.
     */
    volatile boolean stopRequested = false;
    /** 用户主动触发热更（onStartCommand 收到 ACTION_UPDATE 置位，runOnce 复位） */
    volatile boolean manualUpdate = false;
    /** 工作区目录：resolveWorkspace() 解析后的实际路径 */
    volatile File workspace = null;
    /** 当前 dsh/active.json 里的 version 字段 */
    volatile String activeVersion = null;
    /** 本轮 updater action（--check/--update/--install-latest）；parseUpdateLine() 据此决定完成文案 */
    volatile String updaterAction = "";
    /** dsh 实际运行的版本号（probeVersion() 或 active.json） */
    static volatile String runningVersion = "";
    /**
     * runUpdater resets this and parseUpdateLine sets it. Read after a successful --check, so
     * "latest" is published only when the script printed no comparison line itself.
     */
    private boolean checkSawResult;
    /**
     * Only onStartCommand reads this field, to ignore a repeated ACTION_UPDATE.
     * The local of the same name inside publishUpdate is a separate variable.
     */
    volatile boolean updating = false;
    volatile boolean autoUpdateStarted = false;

    // 传给 runUpdater 用的环境与路径（runOnce 与手动更新线程共享）
    File lastDshDir, lastNode; Map<String, String> lastEnv;
    interface UpdateSink { void onUpdate(String phase, int pct, String msg); }
    /**
     * publishUpdate calls this before anything else, with null phase and msg turned into "". Any
     * exception it throws is swallowed so the broadcast still goes out.
     */
    static volatile UpdateSink updateSink;
    /**
     * The running node server. ACTION_STOP, ACTION_UPDATE and onDestroy destroy it, and runOnce
     * sets it to null once waitFor returns.
     */
    Process proc;
    /**
     * Created once by the first onStartCommand. Later start commands never start a second loop and
     * only re-broadcast the URL.
     */
    Thread worker;

    /**
     * startForeground is called inside onCreate because a service started as a foreground service
     * must enter the foreground promptly. The channel is created before that because the
     * notification names it.
     */
    @Override public void onCreate() {
        super.onCreate();
        live = this;
        DshLog.init(getFilesDir());
        DshLog.i(TAG, "service onCreate sdk=" + Build.VERSION.SDK_INT
                + " pkg=" + getPackageName()
                + " nativeDir=" + getApplicationInfo().nativeLibraryDir);
        createChannel();
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String savedUrl = prefs.getString(KEY_URL, null);
        // A state of "running" with a non-empty URL from the previous run only chooses the "ready"
        // wording. runLoop clears both keys as soon as the worker starts, and the URL is restored
        // here only into currentUrl.
        boolean warmNow = "running".equals(prefs.getString(KEY_STATE, "")) && savedUrl != null && !savedUrl.isEmpty();
        if (warmNow) {
            currentUrl = savedUrl;
            startForeground(NOTIF_ID, buildNotification("运行中：本地 Web 服务已就绪", null));
        } else {
            startForeground(NOTIF_ID, buildNotification("正在启动 DeepSeek Harness…", null));
        }
        // 前台时立即去掉常驻通知；后台恢复由 uiVisible(false) 处理
        if (uiForeground) demote();
    }

    /** 删除旧渠道 dsh，按需创建静音的新渠道。 */
    void createChannel() {
        // Channel sound, vibration and importance cannot be changed by the app once the channel
        // exists. The settings below therefore apply only when the channel is first created.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(LEGACY_CHANNEL) != null) {
            nm.deleteNotificationChannel(LEGACY_CHANNEL);
        }
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "valvalia 服务", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("DeepSeek Harness 本地 Web 服务（原生 node 运行时）");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }

    /** 通知图标：优先用单色启动图标，没有则用应用图标 */
    private int smallIcon() {
        // getIdentifier returns 0 when no drawable with that name exists in the package, which
        // selects the application icon instead.
        int id = getResources().getIdentifier("ic_launcher_monochrome", "drawable", getPackageName());
        return id != 0 ? id : getApplicationInfo().icon;
    }

    Notification buildNotification(String msg, String url) {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 1 and 2 keep the open and stop PendingIntents distinct. With the same code
        // and a matching intent, FLAG_UPDATE_CURRENT would let one overwrite the other.
        PendingIntent pi = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, CHANNEL);

        b.setContentTitle("valvalia");
        String text = (msg == null || msg.isEmpty()) ? "dsh 后台运行中" : msg;
        b.setContentText(text);
        b.setShowWhen(false); // 不显示时间戳
        b.setSmallIcon(smallIcon()).setOngoing(true).setContentIntent(pi);
        // 「停止」按钮：直接发给本服务，由 onStartCommand 处理 ACTION_STOP
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, DshService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.addAction(new Notification.Action.Builder(
                android.R.drawable.ic_delete, "停止", stop).build());
        return b.build();
    }

    /**
     * Uses notify rather than startForeground, so it never moves the service into the foreground
     * while the UI is showing.
     */
    void updateNotification(String msg) {
        if (uiForeground) return; // 前台时不显示通知，状态由界面显示
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIF_ID, buildNotification(msg, null));
        } catch (Throwable t) {
            DshLog.e(TAG, "updateNotification failed: " + t);
        }
    }

    /**
     * Three cases are handled here. A stop returns at once. An update kills the child but then
     * falls through to the common path. Any other start launches the worker thread once or
     * re-broadcasts the URL.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY stops the system from recreating the service after a user stop. Setting
        // stopRequested before destroying the process lets runOnce treat the exit as deliberate
        // and return without a retry.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            DshLog.i(TAG, "stop requested via notification/action");
            stopRequested = true;
            Process p = proc;
            if (p != null) p.destroy(); // 直接杀 node 子进程
            stopSelf();
            return START_NOT_STICKY;
        }
        // Killing proc makes runOnce's waitFor return. With manualUpdate set, runOnce returns and
        // runLoop relaunches at once without counting a failure; the relaunch runs the updater.
        if (intent != null && ACTION_UPDATE.equals(intent.getAction())) {
            if (updating) { DshLog.i(TAG, "update already running, ignore"); return START_STICKY; }
            DshLog.i(TAG, "manual update requested");
            manualUpdate = true;
            publishUpdate("queued", 0, "正在检查更新…");
            Process p = proc;
            if (p != null) p.destroy(); // 杀掉子进程，让 runOnce 的 waitFor 返回
        }
        // The worker is created only on the first start. A later start re-broadcasts only when the
        // process is alive and a URL is known, so a reopened screen gets the address again.
        if (worker == null) {
            worker = new Thread(new Runnable() { public void run() { runLoop(); } }, "dsh-main");
            worker.start();
        } else {
            Process p = proc;
            if (p != null && p.isAlive() && currentUrl != null) {
                rebroadcastUrl();
            }
        }
        return START_STICKY;
    }

    /** 重新广播已就绪的 Web 地址。 */
    void rebroadcastUrl() {
        // Unlike publishUrl, this writes nothing to SharedPreferences and does not touch the
        // notification.
        String u = currentUrl;
        if (u == null) return;
        Intent b = new Intent(ACTION_URL);
        b.setPackage(getPackageName()); // 仅发给本应用
        b.putExtra(EXTRA_URL, u);
        sendBroadcast(b);
        DshLog.i(TAG, "re-broadcast live url: " + u);
    }

    /**
     * Ignores a URL equal to the current one, so repeated address lines in the server output do
     * not trigger more broadcasts. It also clears any stored error and resets progress to -1.
     */
    void publishUrl(String url) {
        if (url == null || url.equals(currentUrl)) return;
        currentUrl = url;
        DshLog.i(TAG, "dsh ready: " + url);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_URL, url).remove(KEY_ERROR)
                .putString(KEY_STATE, "running").putInt(KEY_PROGRESS, -1).apply();
        Intent b = new Intent(ACTION_URL);
        b.setPackage(getPackageName()); // 仅发给本应用
        b.putExtra(EXTRA_URL, url);
        sendBroadcast(b);
        updateNotification("运行中：本地 Web 服务已就绪");
    }

    /**
     * KEY_URL is left as it was. The error broadcast carries EXTRA_ERROR only, with no URL.
     */
    void fail(String err) {
        DshLog.e(TAG, err);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_ERROR, err).putString(KEY_STATE, "error").putInt(KEY_PROGRESS, -1).apply();
        Intent b = new Intent(ACTION_URL);
        b.setPackage(getPackageName()); // 仅发给本应用
        b.putExtra(EXTRA_ERROR, err);
        sendBroadcast(b);
        updateNotification("启动失败：" + err);
    }

    /** 广播解压进度（0..100）；通知每 5% 刷一次。 */
    void publishProgress(int pct) {
        if (pct < 0) return;
        if (pct > 100) pct = 100;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_STATE, "extracting").putInt(KEY_PROGRESS, pct).apply();
        Intent b = new Intent(ACTION_URL);
        b.setPackage(getPackageName()); // 仅发给本应用
        b.putExtra(EXTRA_PROGRESS, pct);
        sendBroadcast(b);
        if (pct < 100 && pct % 5 == 0) {
            updateNotification("首次启动：解压 dsh bundle " + pct + "%（约 379 MiB，低端机 30–60 秒）");
        }
    }

    /** 选择工作区：优先外部应用目录下的 work，其次 externalFilesDir/work，最后 files/work。 */
    File resolveWorkspace() {
        // getExternalFilesDir usually returns Android/data/<package>/files, so short_ is
        // Android/data/<package>/work and legacy is Android/data/<package>/files/work. Each
        // candidate must pass ensureDir's write probe, otherwise the next one is tried.
        File ext = null;
        try { ext = getExternalFilesDir(null); } catch (Throwable t) { DshLog.w(TAG, "getExternalFilesDir 抛异常: " + t); }
        File parent = (ext != null) ? ext.getParentFile() : null;
        if (parent != null) {
            File short_ = new File(parent, "work");
            if (ensureDir(short_)) {
                File legacy = new File(ext, "work");
                // Migration runs only when the older files/work layout still exists as a separate
                // directory. Otherwise the only cleanup is removing empty path-mirror folders.
                if (!short_.equals(legacy) && legacy.isDirectory()) migrateWorkspace(legacy, short_);
                else cleanupWorkspaceJunk(short_);
                normalizeWorkspaceState(short_);
                DshLog.p(TAG, "[dshtool] workspace=" + short_.getAbsolutePath());
                return short_;
            }
            DshLog.w(TAG, "短路径工作区不可写: " + short_.getAbsolutePath() + "，回退 files/work");
        }
        if (ext != null) {
            File ext2 = new File(ext, "work");
            if (ensureDir(ext2)) {
                cleanupWorkspaceJunk(ext2);
                normalizeWorkspaceState(ext2);
                DshLog.p(TAG, "[dshtool] workspace=external " + ext2.getAbsolutePath());
                return ext2;
            }
            DshLog.w(TAG, "外部工作区不可写: " + ext2.getAbsolutePath());
        }
        // This last fallback is returned even if ensureDir fails here, so callers always get a
        // File.
        File internal = new File(getFilesDir(), "work");
        ensureDir(internal);
        normalizeWorkspaceState(internal);
        DshLog.p(TAG, "[dshtool] workspace=internal " + internal.getAbsolutePath());
        return internal;
    }

    /**
     * Creating and deleting a probe file catches a directory that exists but cannot be written.
     * isFile also accepts a probe left over from an earlier run, where createNewFile returns
     * false.
     */
    private static boolean ensureDir(File dir) {
        try {
            if (dir.isDirectory() || dir.mkdirs()) {
                if (!dir.isDirectory()) return false;
                File probe = new File(dir, ".valvalia-write-test");
                boolean ok = probe.createNewFile() || probe.isFile();
                probe.delete();
                return ok;
            }
        } catch (Throwable t) { DshLog.w(TAG, "ensureDir 失败: " + dir + " : " + t); }
        return false;
    }

    /**
     * Contents of the default-workspace subfolder are moved first to the top of newDir. Its parent
     * folder is then deleted instead of moved. Empty storage or data mirrors are dropped and
     * everything else is merged. oldDir.delete succeeds only when nothing is left, and a throw
     * part way through keeps whatever has already moved.
     */
    private void migrateWorkspace(File oldDir, File newDir) {
        try {
            File oldDefault = new File(oldDir, "deepseek-harness/default-workspace");
            boolean hasDefault = oldDefault.isDirectory();
            if (hasDefault) {
                File[] kids = oldDefault.listFiles();
                if (kids != null) for (File k : kids) moveInto(k, newDir);
            }
            File[] top = oldDir.listFiles();
            if (top != null) {
                for (File t : top) {
                    String nm = t.getName();
                    if ("deepseek-harness".equals(nm) && hasDefault) { deleteTree(t); continue; }
                    if (("storage".equals(nm) || "data".equals(nm)) && looksLikePathMirror(t)) { deleteTree(t); continue; }
                    moveInto(t, newDir);
                }
            }
            oldDir.delete();
            resetWorkspaceState(oldDir, newDir);
            DshLog.p(TAG, "[dshtool] workspace 迁移完成: " + oldDir.getAbsolutePath() + " -> " + newDir.getAbsolutePath());
        } catch (Throwable t) { DshLog.w(TAG, "workspace 迁移失败（继续用新目录）: " + t); }
    }

    /**
     * Removes only top-level storage or data folders that contain nothing but empty directories,
     * so user files under those names are kept.
     */
    private static void cleanupWorkspaceJunk(File newDir) {
        try {
            File[] top = newDir.listFiles();
            if (top == null) return;
            for (File t : top) {
                String nm = t.getName();
                if (("storage".equals(nm) || "data".equals(nm)) && looksLikePathMirror(t)) {
                    deleteTree(t);
                    DshLog.p(TAG, "[dshtool] 清理工作区里的路径镜像: " + t.getAbsolutePath());
                }
            }
        } catch (Throwable t) { /* ignore */ }
    }

    /** 目录树里只有目录、没有任何文件时，视为路径镜像。 */
    private static boolean looksLikePathMirror(File dir) {
        // An empty directory counts as a mirror, since the loop finds nothing to refute it.
        // listFiles returns null for a plain file, which counts as not a mirror. For example
        // storage/emulated/0 with only empty subfolders gives true, and one file anywhere below
        // gives false.
        File[] kids = dir.listFiles();
        if (kids == null) return false;
        for (File k : kids) {
            if (!k.isDirectory()) return false;
            if (!looksLikePathMirror(k)) return false;
        }
        return true;
    }

    /**
     * If both source and destination are directories, their contents are merged recursively.
     * Otherwise an existing destination is deleted and replaced. renameTo fails across
     * filesystems, for example from external to internal storage, so the fallback copies file by
     * file and then deletes the source.
     */
    private static void moveInto(File src, File parent) {
        File dst = new File(parent, src.getName());
        if (dst.exists()) {
            if (src.isDirectory() && dst.isDirectory()) {
                File[] kids = src.listFiles();
                if (kids != null) for (File k : kids) moveInto(k, dst);
                src.delete();
                return;
            }
            deleteTree(dst);
        }
        if (src.renameTo(dst)) return;
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) moveInto(k, dst);
            deleteTree(src);
        } else {
            try { copyFile(src, dst); src.delete(); } catch (Throwable t) {
                DshLog.w(TAG, "move 失败: " + src + " : " + t);
            }
        }
    }

    /**
     * Creates missing parent directories. The read loop ends when read returns 0 or -1. Only bytes
     * are copied, not permission bits.
     */
    private static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Turns an absolute path into a session folder name. For example "/storage/emulated/0/w"
     * becomes "--storage-emulated-0-w--".
     */
    private static String sessionDirName(String absCwd) {
        String s = absCwd.startsWith("/") ? absCwd.substring(1) : absCwd;
        s = s.replace('/', '-');
        return "--" + s + "--";
    }

    /** 迁移后把旧工作区的会话归档到 sessions-legacy/，并为新工作区重写注册表。 */
    private void resetWorkspaceState(File oldDir, File newWorkspace) {
        try {
            File dshHome = new File(getFilesDir(), "dsh-home");
            String cfgWs = new File(oldDir, "deepseek-harness/default-workspace").getAbsolutePath();
            String legacyRoot = oldDir.getAbsolutePath();
            File sessions = new File(dshHome, "sessions");
            File[] sess = sessions.listFiles();
            if (sess != null) {
                File legacyDir = new File(dshHome, "sessions-legacy");
                String want = sessionDirName(cfgWs);
                String rootName = sessionDirName(legacyRoot);
                // Dropping the trailing "--" gives a prefix that matches session folders for the
                // old root and any folder below it. For old root /a/w the prefix is "--a-w", which
                // matches both "--a-w--" and "--a-w-sub--".
                String rootPrefix = rootName.substring(0, rootName.length() - 2);
                for (File s : sess) {
                    String name = s.getName();
                    // An existing entry in sessions-legacy with the same name is deleted before
                    // the rename, so the newest archive wins.
                    boolean stale = name.equals(want) || name.startsWith(rootPrefix + "-");
                    if (!stale) continue;
                    if (!legacyDir.isDirectory()) legacyDir.mkdirs();
                    File dst = new File(legacyDir, name);
                    if (dst.exists()) deleteTree(dst);
                    if (s.renameTo(dst)) DshLog.p(TAG, "[dshtool] 旧会话归档 " + name + " -> sessions-legacy/");
                }
            }
            writeWorkspaceRegistry(newWorkspace, true);
        } catch (Throwable t) {
            DshLog.w(TAG, "改写工作区状态失败: " + t);
        }
    }

    /**
     * Sessions from other workspaces are archived first, then the registry is checked by plain
     * text. It is kept only if it contains exactly one "path" key and that key has this
     * workspace's path in the exact spacing writeWorkspaceRegistry produces. Any other content is
     * overwritten.
     */
    private void normalizeWorkspaceState(File workspace) {
        try {
            String wsAbs = workspace.getAbsolutePath();
            archiveForeignSessions(workspace);
            File wf = new File(new File(getFilesDir(), "dsh-home"), "storages/workspace.json");
            if (wf.isFile()) {
                String text = readAll(wf);
                // 当前工作区已登记且是唯一一条时保留原文件
                if (text != null && text.contains("\"path\": \"" + wsAbs + "\"") && countOf(text, "\"path\"") == 1) return;
            }
            writeWorkspaceRegistry(workspace, true);
        } catch (Throwable t) {
            DshLog.w(TAG, "校正工作区注册表失败（保留原样）: " + t);
        }
    }

    /** 把不属于当前工作区的会话目录挪到 sessions-legacy/。当前工作区自己的会话不动。 */
    private void archiveForeignSessions(File workspace) {
        // Only directories are moved. The session whose name matches the current workspace stays,
        // as do loose files.
        try {
            File dshHome = new File(getFilesDir(), "dsh-home");
            File sessions = new File(dshHome, "sessions");
            File[] sess = sessions.listFiles();
            if (sess == null) return;
            String want = sessionDirName(workspace.getAbsolutePath());
            File legacy = new File(dshHome, "sessions-legacy");
            for (File s : sess) {
                if (!s.isDirectory() || want.equals(s.getName())) continue;
                if (!legacy.isDirectory()) legacy.mkdirs();
                File dst = new File(legacy, s.getName());
                if (dst.exists()) deleteTree(dst);
                if (s.renameTo(dst)) DshLog.p(TAG, "[dshtool] 归档其它工作区的会话 " + s.getName());
            }
        } catch (Throwable t) { DshLog.w(TAG, "归档旧会话失败: " + t); }
    }

    /** 读整个文件（UTF-8）；超过 1 MiB 或出错返回 null。 */
    private static String readAll(File f) {
        // Stops and returns null as soon as more than 1 << 20 = 1048576 bytes have been buffered,
        // and also returns null on any read error.
        if (f == null || !f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) { bos.write(buf, 0, n); if (bos.size() > (1 << 20)) return null; }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) { return null; }
    }

    /**
     * Counts non-overlapping matches by jumping past each hit. For example "aaa" with needle "aa"
     * counts 1.
     */
    private static int countOf(String text, String needle) {
        int count = 0, i = 0;
        while ((i = text.indexOf(needle, i)) >= 0) { count++; i += needle.length(); }
        return count;
    }

    /** 在 storages/workspace.json 预置工作区注册表，让 dsh 启动即挂上该工作区。
     *  force=true 时覆盖；false 时仅在不存在时写。 */
    private void writeWorkspaceRegistry(File workspace, boolean force) {
        // Each write creates a new random workspace id with empty session lists, so any earlier
        // registry entries are dropped. Both callers pass force=true.
        File dshHome = new File(getFilesDir(), "dsh-home");
        File wf = new File(dshHome, "storages/workspace.json");
        if (!force && wf.exists()) return;
        try {
            String id = UUID.randomUUID().toString();
            // Formats the current time in UTC with milliseconds and a literal Z.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = fmt.format(new Date());
            String ws = workspace.getAbsolutePath();
            String json = ""
                + "{\n"
                + "  \"unit\": {\n"
                + "    \"name\": \"workspace\",\n"
                + "    \"version\": 2\n"
                + "  },\n"
                + "  \"global\": {\n"
                + "    \"initialized\": true,\n"
                + "    \"workspaceIds\": [\n"
                + "      \"" + id + "\"\n"
                + "    ],\n"
                + "    \"archivedSessionIds\": [],\n"
                + "    \"pinnedSessionIds\": [],\n"
                + "    \"defaultWorkspaceId\": \"" + id + "\"\n"
                + "  },\n"
                + "  \"tables\": {\n"
                + "    \"workspaces\": {\n"
                + "      \"" + id + "\": {\n"
                + "        \"path\": \"" + ws + "\",\n"
                + "        \"title\": \"" + workspace.getName() + "\",\n"
                + "        \"sessionIds\": [],\n"
                + "        \"createdAt\": \"" + now + "\",\n"
                + "        \"updatedAt\": \"" + now + "\"\n"
                + "      }\n"
                + "    }\n"
                + "  }\n"
                + "}\n";
            File parent = wf.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            writeText(wf, json);
            DshLog.p(TAG, "[dshtool] 预置工作区 " + ws);
        } catch (Throwable t) {
            DshLog.w(TAG, "预置工作区失败（dsh 会自己建默认工作区）: " + t);
        }
    }

    /** 运行 updater 子进程（bin/dsh-update.js）。
     *  action="--check" 仅检查；"--update" 下载并激活；"--install-latest" 用于首次 bootstrap。
     *  每行输出交给 parseUpdateLine 解析；超时或非 0 退出时保持当前版本。 */
    void runUpdater(File dshDir, File node, Map<String,String> env, String action, long timeoutMs) {
        // updaterAction and checkSawResult are set before the process starts, because the reader
        // thread's parseUpdateLine depends on both from the first line on.
        updaterAction = action;
        checkSawResult = false;
        File updaterJs = new File(dshDir, "bin/dsh-update.js");
        // This path returns without any publishUpdate call, so the UI keeps whatever phase it last
        // received.
        if (!updaterJs.isFile()) return; // 没有 updater 时静默跳过
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(node.getAbsolutePath(),
                    updaterJs.getAbsolutePath(), action);
            File ws = workspace;
            // The working directory is the workspace once runOnce has resolved it, otherwise the
            // bundle directory.
            pb.directory(ws != null ? ws : dshDir);
            pb.environment().putAll(env);
            pb.redirectErrorStream(true);
            p = pb.start();

            // Output is read on its own thread so waitFor can time out while the script is still
            // printing. The thread ends when the stream closes at exit or on destroy.
            final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()), 8192);
            Thread reader = new Thread(new Runnable() { public void run() {
                try { String ln; while ((ln = r.readLine()) != null) parseUpdateLine(ln); }
                catch (Exception e) {}
            } }, "dsh-update");
            reader.start();

            // waitFor with a timeout returns false if the process is still running, which leads to
            // a forced kill and a "failed" phase.
            boolean done = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!done) {
                p.destroyForcibly();
                DshLog.w(TAG, "更新进程超时（" + timeoutMs + "ms），保持当前版本");
                publishUpdate("failed", 0, "更新超时，已保持当前版本");
                return;
            }
            // The last lines are parsed before the result is judged and the finally block closes
            // the stream.
            reader.join(5000);
            int rc = p.exitValue();
            if (rc != 0) { DshLog.w(TAG, "更新进程退出 rc=" + rc + "，保持当前版本"); publishUpdate("failed", 0, "更新失败（rc=" + rc + "），已保持当前版本"); return; }
            DshLog.i(TAG, "更新流程完成: " + action + " (rc=" + rc + ")");
            // --check 没有输出结果行时，最终状态不能停在「正在检查更新」
            if ("--check".equals(action) && !checkSawResult) {
                // Adds the running version to the "latest" text only when one is known. For
                // example runningVersion "1.2.0" gives "已是最新 1.2.0".
                String tag = (runningVersion != null && !runningVersion.isEmpty()) ? (" " + runningVersion) : "";
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_AVAIL).apply();
                publishUpdate("latest", 100, "已是最新" + tag);
            }
        } catch (Throwable t) {
            // Exceptions here, such as a failed process start, are only logged. No phase is
            // published.
            DshLog.w(TAG, "更新检查失败（回退内置）: " + t);
        } finally {
            if (p != null) p.destroy();
        }
    }

    /** 解析 updater 一行 JSON：激活结果、发现新版本、已是最新，或普通进度行。 */
    void parseUpdateLine(String line) {
        int s = line.indexOf('{'), e = line.lastIndexOf('}');
        if (s < 0 || e <= s) return;
        try {
            JSONObject o = new JSONObject(line.substring(s, e + 1));
            // Activation requires ok, a version field and activated all to be present and true.
            if (o.optBoolean("ok", false) && o.has("version") && o.optBoolean("activated", false)) {
                String ver = o.optString("version", "?");
                if ("--install-latest".equals(updaterAction)) {
                    // 首次安装：不写「已更新到」
                    publishUpdate("bootstrap", 100, "安装完成，正在启动…");
                    DshLog.p(TAG, "[dshtool] bootstrap installed version=" + ver);
                } else {
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .remove(KEY_AVAIL)
                        .putString(KEY_UPDATED, ver)
                        .apply();
                    publishUpdate("done", 100, "已更新到 " + ver + "，正在重启 dsh…");
                }
                return;
            }
            if (o.optBoolean("updateAvailable", false)) {
                checkSawResult = true; // 已出结果，静默路径勿再盖「已是最新」
                String latest = o.optString("latest", "?");
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_AVAIL, latest)
                    .apply();
                publishUpdate("available", 0, "发现新版本 " + latest + "（当前 " + o.optString("current", "?") + "），点“检查更新”升级");
                return;
            }
            if (o.has("current") && o.has("latest")) {
                // 有比较结果但无更新 → 清掉 KEY_AVAIL
                checkSawResult = true; // 已出结果，静默路径勿再盖「已是最新」
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_AVAIL).apply();
                publishUpdate("latest", 100, "已是最新 " + o.optString("current", "?"));
                return;
            }
            // 仅当确为进度行（有 phase 或 pct）时才刷状态
            String phase = o.optString("phase", "");
            int pct = o.optInt("pct", -1);
            String msg = o.optString("msg", "");
            // A line such as {"phase":"download","pct":42} publishes ("download", 42, ""). A line
            // with no phase and pct -1 or missing is ignored.
            if (phase.length() != 0 || pct >= 0) publishUpdate(phase, pct >= 0 ? pct : 0, msg);
        } catch (Throwable t) { /* 非 JSON 行忽略 */ }
    }

    /** 发布更新阶段：通知 UpdateSink、写入状态、广播并刷新通知。
     *  phase 样例：check、available、download、install、done、failed。 */
    void publishUpdate(String phase, int pct, String msg) {
        // The sink gets pct before clamping, while prefs, the broadcast and the notification get
        // it clamped to 0..100.
        UpdateSink sink = updateSink;
        if (sink != null) { try { sink.onUpdate(phase==null?"":phase, pct, msg==null?"":msg); } catch (Throwable t) {} }
        if (pct < 0) pct = 0; else if (pct > 100) pct = 100;
        // The phases done, failed, available, latest and bootstrap set state "running". Any other
        // phase, such as check, download, queued or cleanup, sets "updating".
        boolean updating = !("done".equals(phase)||"failed".equals(phase)||"available".equals(phase)||"latest".equals(phase)||"bootstrap".equals(phase));
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString(KEY_STATE, updating ? "updating" : "running")
            .putInt(KEY_PROGRESS, pct).putString(KEY_PHASE, phase==null?"":phase)
            .putString(KEY_MSG, msg==null?"":msg).apply();
        Intent b = new Intent(ACTION_URL);
        b.setPackage(getPackageName()); b.putExtra(EXTRA_PROGRESS, pct);
        b.putExtra(EXTRA_PHASE, phase==null?"":phase); b.putExtra(EXTRA_MSG, msg==null?"":msg);
        sendBroadcast(b);
        // An empty message falls back to a percentage text, for example "正在检查更新 42%".
        updateNotification(msg == null || msg.length() == 0 ? ("正在检查更新 " + pct + "%") : msg);
    }

    /**
     * Clears the previous URL and error so stale values are not shown while starting.
     */
    void runLoop() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove(KEY_URL).remove(KEY_ERROR)
                .putString(KEY_STATE, "starting").putInt(KEY_PROGRESS, -1).apply();
        currentUrl = null;
        int attempt = 0;
        // Attempt runs from 0 to MAX_RESTARTS, so up to 4 launches. A failure at attempt 3 reports
        // the final error and returns, while earlier failures sleep 3 s and try again. A normal
        // return after ACTION_UPDATE launches again at once with the same attempt; one after a
        // user stop reaches the break.
        while (attempt <= MAX_RESTARTS && !stopRequested) {
            try {
                runOnce();                 // 阻塞直到 dsh 退出；正常返回表示用户停止或应用内更新
                if (manualUpdate && !stopRequested) continue;
            } catch (Throwable t) {
                int next = attempt + 1;
                DshLog.e(TAG, "dsh attempt " + next + " failed: " + t);
                fail("dsh 启动失败: " + t);
                if (!stopRequested) {
                    if (attempt >= MAX_RESTARTS) {
                        fail("dsh 连续 " + (MAX_RESTARTS + 1) + " 次启动失败，停止重试");
                        return;
                    }
                    try {
                        // onDestroy interrupts the worker. The InterruptedException skips the
                        // continue and falls through to break, which ends the loop.
                        Thread.sleep(3000);
                        attempt = next;
                        continue;
                    } catch (InterruptedException e) {}
                }
            }
            break;
        }
    }

    void runOnce() throws Exception {
        File filesDir = getFilesDir();
        File dshDir = new File(filesDir, "dsh");
        File sentinel = new File(dshDir, "lib/node_modules/@deepseek-ai/dsh/lib/bin.js");

        // 1) 解压运行时（assets/dshtool.zip → files/dsh）。
        ensureBundle(dshDir, null); // 不强制 bin.js：bootstrap bundle 不含 dsh，由 runUpdater(--install-latest) 补装
        // Runs on every launch as well as after extraction. The shim holds the absolute
        // nativeLibraryDir path, which can change when the app is reinstalled.
        writeNodeShim(dshDir);

        // 2) 解析 node 可执行
        File nodeBin = resolveNode(dshDir);

        // 3) 可写数据目录：DSH_HOME 与 HOME（及 npm/pnpm 全局目录）都在私有 files 下。
        File dataDir = new File(filesDir, "dsh-home");
        // Missing HOME or DSH_HOME is fatal. The package-manager folders below are only logged
        // when they cannot be created.
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("无法创建 DSH_HOME: " + dataDir);
        }
        File home = new File(filesDir, "home");
        if (!home.isDirectory() && !home.mkdirs()) {
            throw new IOException("无法创建 HOME: " + home);
        }
        File npmGlobal = new File(home, ".npm-global");
        File npmCache  = new File(home, ".npm");
        File pnpmHome  = new File(home, ".local/share/pnpm");
        File coreHome  = new File(home, ".cache/corepack");
        File pnpmStore = new File(home, ".pnpm-store");
        // 建好 npm/pnpm/corepack 目录；失败只记日志
        for (File pd : new File[]{npmGlobal, npmCache, pnpmHome, coreHome, pnpmStore}) {
            if (!pd.isDirectory() && !pd.mkdirs()) {
                DshLog.e(TAG, "无法创建目录（继续）: " + pd);
            }
        }
        writeNpmrc(home);

        // 4) 环境
        Map<String, String> env = new HashMap<>();
        env.put("DSH_HOME", dataDir.getAbsolutePath());
        env.put("DSHTOOL_ROOT", dshDir.getAbsolutePath());
        env.put("HOME", home.getAbsolutePath());
        env.put("TMPDIR", getCacheDir().getAbsolutePath());
        env.put("XDG_CACHE_HOME", new File(getCacheDir(), "xdg").getAbsolutePath());
        // The bundle bin comes first so the bin/node shim and package-manager scripts take
        // precedence over system tools.
        env.put("PATH", new File(dshDir, "bin").getAbsolutePath()
                + ":/system/bin:/system/xbin:/product/bin:/apex/com.android.runtime/bin");

        // 5) 经 NODE_OPTIONS --require 注入 noexec 辅助模块
        File shim = new File(dshDir, "bin/dshtool-noexec-shim.cjs");
        if (shim.isFile()) {
            // env contains only the keys put above, so pre is null here and NODE_OPTIONS is just
            // the --require option. retargetEnv adds it again only if that exact option is not
            // already present.
            String pre = env.get("NODE_OPTIONS");
            String addRequire = "--require " + shim.getAbsolutePath();
            env.put("NODE_OPTIONS", pre == null || pre.trim().isEmpty() ? addRequire : (pre + " " + addRequire));
        } else {
            DshLog.w(TAG, "缺少 noexec shim（继续）: " + shim);
        }

        // 6) node 与包管理器路径
        String nativeDir = getApplicationInfo().nativeLibraryDir;
        env.put("DSHTOOL_NODE", new File(nativeDir, "libnode.so").getAbsolutePath());
        File pnpmCjs = new File(dshDir, "lib/node_modules/pnpm/bin/pnpm.cjs");
        File npmCli = new File(dshDir, "lib/node_modules/npm/bin/npm-cli.js");
        env.put("DSHTOOL_PNPM_CJS", pnpmCjs.getAbsolutePath());
        env.put("DSHTOOL_NPM_CLI", npmCli.getAbsolutePath());
        env.put("NPM_CONFIG_PREFIX", npmGlobal.getAbsolutePath());
        env.put("npm_config_prefix", npmGlobal.getAbsolutePath());
        env.put("NPM_CONFIG_CACHE", npmCache.getAbsolutePath());
        env.put("npm_config_cache", npmCache.getAbsolutePath());
        env.put("PNPM_HOME", pnpmHome.getAbsolutePath());
        env.put("COREPACK_HOME", coreHome.getAbsolutePath());
        env.put("NODE_REPL_HISTORY", new File(home, ".node_repl_history").getAbsolutePath());
        // 库搜索路径：nativeLibraryDir + bundle 的 lib
        env.put("LD_LIBRARY_PATH", nativeDir + ":" + new File(dshDir, "lib").getAbsolutePath());
        // 可选原生组件：存在才导出
        putIfExists(env, "DSHTOOL_PTY_HELPER", new File(nativeDir, "libspawn_helper.so"));
        putIfExists(env, "DSHTOOL_PTY_NODE", new File(nativeDir, "libnodepty.so"));
        putIfExists(env, "DSHTOOL_SYSTEM_NODE", new File(nativeDir, "libsystemnode.so"));

        // 7) ValvaLia UI 层
        ValvaliaUi.ensure(this, dshDir, dataDir, env);

        // 8) 工作区与 active 版本（从 dsh/active.json 读版本号与目录）
        workspace = resolveWorkspace();
        workDir = workspace; // 供 workspaceDir() 读取
        env.put("VALVALIA_DOCUMENTS", workspace.getAbsolutePath());
        DshLog.i(TAG, "workspace=" + workspace.getAbsolutePath());
        // ACTION_UPDATE killed dsh for this relaunch: install and activate a newer version first.
        if (manualUpdate) {
            updating = true;
            try { runUpdater(dshDir, nodeBin, env, "--update", 900_000); }
            finally { updating = false; }
        }
        manualUpdate = false;
        File activeDir = resolveActiveBundle(dshDir);
        if (activeDir == null) {
            // 无可用 active 版本：执行 --install-latest 联网安装 dsh
            DshLog.p(TAG, "[dshtool] bootstrap start");
            publishUpdate("bootstrap", 0, "首次启动：下载并安装 dsh…");
            bootstrapping = true;
            // bootstrapping lets the UI tell a first install from a normal update. The finally
            // block clears it even if the updater throws.
            try { runUpdater(dshDir, nodeBin, env, "--install-latest", 900000); /* 首次联网下载，最长 900s */ }
            finally { bootstrapping = false; }
            // Resolved again because the updater is expected to write active.json. A second null
            // aborts this attempt, and runLoop will retry.
            activeDir = resolveActiveBundle(dshDir);
            if (activeDir == null) {
                DshLog.e(TAG, "[dshtool] bootstrap failed: active.json 仍不可用");
                throw new IOException("bootstrap 安装失败：没有可用的 active 版本（检查网络/日志）");
            }
            DshLog.p(TAG, "[dshtool] bootstrap complete version=" + activeVersion + " dir=" + activeDir.getAbsolutePath());
            // 清理旧版本与缓存
            runCleanup(dshDir, nodeBin, env);
        }
        File bin = new File(activeDir, "lib/node_modules/@deepseek-ai/dsh/lib/bin.js");
        if (!bin.isFile()) {
            throw new IOException("active 版本缺少 bin.js: " + activeDir + "（拒绝回退内置，避免版本错乱）");
        }
        // 核对 active.json 的 version 与实际 --version，不一致即报错
        String actualVersion = probeVersion(nodeBin, bin, env);
        if (activeVersion != null && actualVersion != null && !activeVersion.equals(actualVersion)) {
            throw new IOException("版本不一致：active.json=" + activeVersion + " 实际 --version=" + actualVersion + "（已停止，避免跑错版本）");
        }
        // Prefers the version the binary reports, then the one from active.json, then "".
        runningVersion = actualVersion != null ? actualVersion : (activeVersion != null ? activeVersion : "");
        DshLog.p(TAG, "[dshtool] active.version=" + activeVersion + " actual.version=" + actualVersion);
        DshLog.p(TAG, "[dshtool] launch dir=" + activeDir.getAbsolutePath());
        // env 里的 bundle 路径改指 activeDir（缺失时回退 dshDir）
        retargetEnv(env, dshDir, activeDir);
        // 记下本次环境与目录，供应用内更新复用
        lastDshDir = dshDir; lastNode = nodeBin; lastEnv = env;

        // 9) spawn dsh：仅 Web profile，本机回环、随机端口，不打开外部浏览器。
        DshLog.i(TAG, "spawning: node=" + nodeBin.getAbsolutePath() + " bundle=" + activeDir);
        File patchYml = new File(new File(getFilesDir(), "plugin"), "dsh-workspace.yml");
        // Port 0 lets the OS pick a free port. That is why the address has to be read from the
        // server's output and cannot be known in advance.
        String[] argv = new String[]{
                nodeBin.getAbsolutePath(), "--expose-internals", bin.getAbsolutePath(),
                "--profile", "web",
                "--patch", patchYml.getAbsolutePath(),
                "--host", "127.0.0.1",
                "--port", "0",
                "--no-open"
        };

        StringBuilder sb = new StringBuilder();
        for (String a : argv) {
            sb.append(quoteArg(a)).append(' ');
        }
        DshLog.p(TAG, "[dshtool] spawn argv=" + sb);
        DshLog.p(TAG, "[dshtool] cwd=" + workspace.getAbsolutePath());
        for (String k : new String[]{"PATH","HOME","NODE_OPTIONS","DSH_HOME","DSHTOOL_ROOT","DSHTOOL_NODE","DSHTOOL_PNPM_CJS","DSHTOOL_NPM_CLI","DSHTOOL_PTY_NODE","DSHTOOL_PTY_HELPER","DSHTOOL_SYSTEM_NODE","LD_LIBRARY_PATH"}) {
            DshLog.p(TAG, "[dshtool] env " + k + "=" + env.get(k));
        }
        // Runs up to three shell probes with 20 s each before the spawn. Results are only logged.
        selfCheck(env, activeDir);

        long startTs = System.currentTimeMillis();
        DshLog.i(TAG, "spawn cwd=" + workspace.getAbsolutePath());
        // stdin is closed and stderr merged by start, so one reader thread sees all output.
        proc = spawn(argv, env, workspace);
        DshLog.i(TAG, "pid=" + pidOf(proc));
        updateNotification("正在启动本地 Web 服务…");

        // 后台线程持续读 stdout+stderr：写日志、保留最近输出，发现 URL 即通知等待方。
        final Process p = proc;
        // recentTail is trimmed to its last 4000 characters. It is shared between the reader
        // thread and this thread under the gate lock.
        final StringBuilder recentTail = new StringBuilder();
        // Single-element arrays serve as mutable holders the anonymous reader class can update.
        final int[] logLines = {0};
        final boolean[] sawUrl = {false};
        final Object gate = new Object();
        Thread readerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(
                            new InputStreamReader(p.getInputStream()), 8192);
                    String line;
                    while ((line = r.readLine()) != null) {
                        logLines[0]++;
                        DshLog.raw(line);
                        synchronized (gate) {
                            recentTail.append(line).append('\n');
                            if (recentTail.length() > 4000) {
                                recentTail.delete(0, recentTail.length() - 4000);
                            }
                        }
                        Matcher m = URL_RE.matcher(line);
                        if (m.find()) {
                            DshLog.p(TAG, "[dshtool] web url=" + m.group());
                            publishUrl(m.group());
                            synchronized (gate) { sawUrl[0] = true; gate.notifyAll(); }
                        }
                    }
                } catch (Throwable t) {
                    DshLog.w(TAG, "读取子进程输出失败: " + t);
                } finally {
                    try { p.getInputStream().close(); } catch (Throwable ignore) {}
                    // Notifying in finally wakes the waiting thread as soon as output ends, so a
                    // process that dies early fails without waiting out the 30 s.
                    synchronized (gate) { gate.notifyAll(); }
                }
            }
        }, "dsh-stdout");
        readerThread.setDaemon(true);
        readerThread.start();

        // 最多等 30 秒出现 Web 地址
        long deadline = System.currentTimeMillis() + 30_000;
        synchronized (gate) {
            while (!sawUrl[0] && System.currentTimeMillis() < deadline && p.isAlive()) {
                try { gate.wait(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }

        // The exception carries at most the last 500 characters of tail. For a 1200-character
        // tail, characters 700 to 1199 are kept.
        if (!sawUrl[0]) {
            String tail;
            synchronized (gate) { tail = recentTail.toString(); }
            DshLog.e(TAG, "30s 内未输出 Web 地址。alive=" + p.isAlive()
                    + " lines=" + logLines[0] + " 最近输出:\n" + tail);
            try { p.destroy(); } catch (Throwable ignore) {}
            throw new IOException("30 秒内未输出 Web 地址（exit?=" + !p.isAlive() + "），最近输出: "
                    + (tail.length() > 500 ? tail.substring(tail.length() - 500) : tail));
        }

        // 等待 dsh 退出
        int code = proc.waitFor();
        proc = null;
        currentUrl = null; // 旧地址已失效，重启后的新进程报出地址前不再重放
        // With no stop or update request, any exit counts as a failure, so runLoop restarts it.
        if (!stopRequested && !manualUpdate) {
            throw new IOException("dsh 进程退出，exit=" + code + "，输出 " + logLines[0]
                    + " 行，运行 " + ((System.currentTimeMillis() - startTs) / 1000) + "s");
        }
        DshLog.i(TAG, "dsh stopped by user, exit=" + code);
    }

    /** 日志用：带空格参数加引号，便于复制日志直接执行。 */
    static String quoteArg(String a) { return a == null ? "null" : (a.indexOf(' ') >= 0 ? "\"" + a + "\"" : a); }

    /** 解析 active 版本目录：读取 dsh/active.json 的 version 与 dir，并校验 dsh bin.js 存在。
     *  缺失或损坏 → null，runOnce 据此触发 bootstrap（联网安装）。 */
    File resolveActiveBundle(File home) {
        File activeJson = new File(home, "active.json");
        if (!activeJson.isFile()) { DshLog.i(TAG, "无 active.json（首次启动）"); return null; }
        try {
            JSONObject meta = new JSONObject(readFile(activeJson));
            String version = meta.optString("version", "");
            String dirRel = meta.optString("dir", "");
            if (version.trim().length() == 0 || dirRel.trim().length() == 0) {
                DshLog.w(TAG, "active.json 字段缺失");
                return null;
            }
            File dir = new File(dirRel);
            if (!dir.isAbsolute()) dir = new File(home, dirRel);
            File bin = new File(dir, "lib/node_modules/@deepseek-ai/dsh/lib/bin.js");
            if (!bin.isFile()) {
                // 目录缺失/损坏：返回 null，runOnce 走 bootstrap 重新安装
                DshLog.w(TAG, "active.json 目录不可用: " + dir);
                return null;
            }
            activeVersion = version;
            DshLog.i(TAG, "使用 active 版本 " + version + " @ " + dir);
            return dir;
        } catch (Throwable t) { DshLog.w(TAG, "active.json 损坏: " + t); return null; }
    }

    /** 跑 `<node> bin.js --version` 取版本目录里 dsh 的实际版本（8s 超时）；失败 → null。 */
    String probeVersion(File node, File bin, Map<String,String> env) {
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(node.getAbsolutePath(), "--expose-internals",
                    bin.getAbsolutePath(), "--version");
            File ws = workspace;
            pb.directory(ws != null ? ws : getFilesDir());
            pb.environment().putAll(env);
            pb.redirectErrorStream(true);
            p = pb.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()), 512);
            String line = r.readLine();
            if (!p.waitFor(8000, TimeUnit.MILLISECONDS)) { p.destroyForcibly(); return null; }
            return (p.exitValue() == 0 && line != null) ? line.trim() : null;
        } catch (Throwable t) {
            DshLog.w(TAG, "probeVersion 失败: " + t);
            return null;
        } finally {
            if (p != null) p.destroy();
        }
    }

    /** 清理旧版本与缓存（dsh-update.js --cleanup）。best-effort，读输出最多 60s；不阻塞启动。 */
    void runCleanup(File dshDir, File node, Map<String,String> env) {
        File updaterJs = new File(dshDir, "bin/dsh-update.js");
        if (!updaterJs.isFile()) return;
        Process p = null;
        try {
            publishUpdate("cleanup", 100, "清理旧版本与缓存…");
            ProcessBuilder pb = new ProcessBuilder(node.getAbsolutePath(),
                    updaterJs.getAbsolutePath(), "--cleanup");
            File ws = workspace;
            pb.directory(ws != null ? ws : dshDir);
            pb.environment().putAll(env);
            pb.redirectErrorStream(true);
            p = pb.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()), 8192);
            String ln; String last = null; long deadline = System.currentTimeMillis() + 60000;
            while ((ln = r.readLine()) != null) {
                DshLog.i("dsh-cleanup", ln);
                last = ln;
                if (System.currentTimeMillis() > deadline) { p.destroyForcibly(); break; }
            }
            p.waitFor(5, TimeUnit.SECONDS);
            if (last != null) DshLog.i(TAG, "cleanup: " + last);
            publishUpdate("cleanup", 100, "清理完成");
        } catch (Throwable t) {
            DshLog.w(TAG, "清理失败（不阻塞启动）: " + t);
        } finally {
            if (p != null) p.destroy();
        }
    }

    /** 把 env 中指向 dsh 安装目录的路径改为 activeDir（activeDir 缺文件时回退 dshDir）。 */
    void retargetEnv(Map<String,String> env, File dshDir, File activeDir) {
        // activeDir/bin 排在 dshDir/bin 之前，保留系统路径
        env.put("PATH", new File(activeDir, "bin").getAbsolutePath() + ":"
                + new File(dshDir, "bin").getAbsolutePath()
                + ":/system/bin:/system/xbin:/product/bin:/apex/com.android.runtime/bin");

        // 两处都没有时保留原值，绝不写空串
        File pnpmCjs = pickExisting(dshDir, activeDir, "lib/node_modules/pnpm/bin/pnpm.cjs");
        File npmCli = pickExisting(dshDir, activeDir, "lib/node_modules/npm/bin/npm-cli.js");
        File shim = pickExisting(dshDir, activeDir, "bin/dshtool-noexec-shim.cjs");
        if (pnpmCjs != null) env.put("DSHTOOL_PNPM_CJS", pnpmCjs.getAbsolutePath());
        if (npmCli != null) env.put("DSHTOOL_NPM_CLI", npmCli.getAbsolutePath());
        if (shim != null) {
            String nodeOpt = "--require " + shim.getAbsolutePath();
            String cur = env.get("NODE_OPTIONS");
            // If the shim is found only in dshDir, its option matches the one runOnce added and
            // nothing changes. If it is found in activeDir, a second --require for that copy is
            // appended.
            if (cur == null || !cur.contains(nodeOpt)) env.put("NODE_OPTIONS", cur == null || cur.trim().length() == 0 ? nodeOpt : (cur + " " + nodeOpt));
        }

        // LD_LIBRARY_PATH：nativeLibraryDir + active 的 lib
        env.put("LD_LIBRARY_PATH", getApplicationInfo().nativeLibraryDir + ":"
                + new File(activeDir, "lib").getAbsolutePath());
    }

    /** 先找 activeDir/<rel>，再找 dshDir/<rel>；都没有返回 null。 */
    static File pickExisting(File dshDir, File activeDir, String rel) {
        File a = new File(activeDir, rel);
        if (a.isFile()) return a;
        File b = new File(dshDir, rel);
        if (b.isFile()) return b;
        return null;
    }

    /** 把整个文件读为 String（UTF-8）。 */
    static String readFile(File f) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(f);
        try { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) > 0) bos.write(b, 0, n); }
        finally { in.close(); }
        return new String(bos.toByteArray(), "UTF-8");
    }

    /** 用 `sh <bin> -v` 探测 npm/npx/pnpm 是否可用，结果只记日志。 */
    void selfCheck(Map<String,String> env, File bundleDir) {
        String[][] checks = {
                {"npm",  "bin/npm"},
                {"npx",  "bin/npx"},
                {"pnpm", "bin/pnpm"},
        };
        for (String[] c : checks) {
            File bin = new File(bundleDir, c[1]);
            if (!bin.isFile()) { DshLog.e(TAG, "selfcheck " + c[0] + ": 缺少 " + bin); continue; }
            Process p = null;
            try {
                ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", bin.getAbsolutePath(), "-v");
                File ws = workspace;
                pb.directory(ws != null ? ws : bundleDir);
                pb.redirectErrorStream(true);
                pb.environment().putAll(env);
                p = pb.start();
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()), 512);
                String line = r.readLine();
                boolean withinDeadline = p.waitFor(20, TimeUnit.SECONDS);
                if (!withinDeadline) p.destroyForcibly();
                // A timed-out probe reports -1 as its exit code.
                int code = withinDeadline ? p.exitValue() : -1;
                String ver = line == null ? "" : line.trim();
                if (code != 0 || ver.length() == 0) {
                    DshLog.w(TAG, "selfcheck " + c[0] + " 失败: rc=" + code + " out=" + (ver.length()==0?"<empty>":ver));
                }
            } catch (Exception e) {
                DshLog.e(TAG, "selfcheck " + c[0] + " 失败: " + e);
            } finally {
                if (p != null) p.destroy();
            }
        }
    }

    // ---- 进程 ----

    /** 直接 exec；失败时改由 /system/bin/linker64 装载同一 argv。 */
    Process spawn(String[] argv, Map<String,String> env, File cwd) throws IOException {
        try {
            return start(argv, env, cwd);
        } catch (IOException direct) {
            File ln64 = new File("/system/bin/linker64");
            if (!ln64.isFile() || argv.length < 2) throw direct;
            DshLog.e(TAG, "direct exec failed (" + direct + ")，回退 linker64 装载");
            String[] wrapped = new String[argv.length + 1];
            wrapped[0] = ln64.getAbsolutePath();
            System.arraycopy(argv, 0, wrapped, 1, argv.length);
            return start(wrapped, env, cwd);
        }
    }

    /**
     * stdin comes from /dev/null and the output stream is closed at once, so the child sees
     * end-of-input instead of blocking on a pipe. stderr is merged into stdout.
     */
    Process start(String[] argv, Map<String,String> env, File cwd) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(argv);
        pb.directory(cwd);
        pb.redirectErrorStream(true);
        File devNull = new File("/dev/null");
        if (devNull.exists()) pb.redirectInput(ProcessBuilder.Redirect.from(devNull));
        pb.environment().putAll(env);
        Process p = pb.start();
        try { p.getOutputStream().close(); } catch (Throwable t) {} // 子进程不需要 stdin
        return p;
    }

    // ---- bundle 解压 ----

    void ensureBundle(File dshDir, File sentinel) throws IOException {
        File stampFile = new File(getFilesDir(), ".bundle-stamp");
        String appStamp = packageStamp();
        String existingStamp = readText(stampFile);

        // 已有 updater 或启动器、stamp 匹配且 sentinel（若给出）存在 → 跳过解压。
        boolean looksHealthy = new File(dshDir, "bin/dsh-update.js").isFile()
                || new File(dshDir, "bin/dshtool").isFile();
        if (looksHealthy && appStamp.equals(existingStamp)
                && (sentinel == null || sentinel.isFile())) {
            DshLog.i(TAG, "bundle ok at " + dshDir + " (stamp " + appStamp + ")");
            return;
        }

        DshLog.i(TAG, "extracting assets/dshtool.zip → " + dshDir + " (stamp " + appStamp + ")");
        // 预留空间：已有旧树时需要更多
        ensureFreeSpace(dshDir.isDirectory() ? 800 : 440);
        // Extracting into dsh.tmp first means a failure part way leaves the current files/dsh
        // untouched.
        File tmpDir = new File(getFilesDir(), "dsh.tmp");
        deleteRecursively(tmpDir);
        if (!tmpDir.mkdirs()) throw new IOException("无法创建解压目录 " + tmpDir);
        publishProgress(0);

        long t0 = System.currentTimeMillis();
        long total = unzipAsset("dshtool.zip", tmpDir, new ZipProgress() {
            public void onProgress(int pct) { publishProgress(pct); }
        });
        DshLog.i(TAG, "extract done: " + total + " bytes in " + (System.currentTimeMillis() - t0) + " ms");
        publishProgress(100);

        File newBin = new File(tmpDir, "lib/node_modules/@deepseek-ai/dsh/lib/bin.js");
        File newUpdater = new File(tmpDir, "bin/dsh-update.js");
        // The archive is accepted if it has either the server bin.js or the updater script. The
        // check after the swap is stricter.
        if (!newBin.isFile() && !newUpdater.isFile()) {
            deleteRecursively(tmpDir);
            throw new IOException("assets/dshtool.zip 解压后既无 dsh bin.js 也无 bin/dsh-update.js");
        }
        if (newBin.isFile()) {
            DshLog.i(TAG, "assets 内置 dsh（非 bootstrap）");
        } else {
            DshLog.i(TAG, "bootstrap assets：不含 dsh，首启将联网安装");
        }

        // 替换：旧树删除（或改名到 old），新树改名为 dsh
        File old = new File(getFilesDir(), "dsh.old." + System.currentTimeMillis());
        // 先把已装版本（versions/ 与 active.json）暂存到 keep，替换后再放回
        File keep = new File(getFilesDir(), "dsh.keep." + System.currentTimeMillis());
        // Installed versions and active.json live inside files/dsh and would be lost when it is
        // replaced, so they are moved aside first.
        File keepV = new File(dshDir, "versions"), keepA = new File(dshDir, "active.json");
        boolean hasV = keepV.isDirectory(), hasA = keepA.isFile();
        if (hasV || hasA) {
            if (!keep.mkdirs()) { deleteRecursively(tmpDir); throw new IOException("无法创建升级暂存目录 " + keep); }
            if (hasV) {
                if (!keepV.renameTo(new File(keep, "versions"))) {
                    // versions/ 暂存不了就不替换 dsh，避免丢已装版本
                    deleteRecursively(tmpDir);
                    throw new IOException("无法暂存 " + keepV + "（保留旧树，避免丢已装版本）");
                }
                DshLog.i(TAG, "暂存 versions → " + keep);
            }
            if (hasA && !keepA.renameTo(new File(keep, "active.json"))) {
                // active.json 缺失时会重新 bootstrap，可恢复，继续
                DshLog.w(TAG, "active.json 暂存失败（继续，bootstrap 会重建）");
            }
        }
        // Tries to delete the old tree first, then to rename it aside. If both fail, it puts back
        // the kept versions and aborts, leaving the old tree in place.
        if (dshDir.exists()) {
            makeWritable(dshDir); // best-effort：去掉只读位，便于删除
            if (deleteTree(dshDir)) {
                DshLog.i(TAG, "旧 dsh 树已删除（setWritable 后）");
            } else if (dshDir.renameTo(old)) {
                DshLog.w(TAG, "旧 dsh 树删除失败，已改名 " + old + "（后台 best-effort 删除）");
            } else {
                restoreKeep(keep, dshDir);
                deleteRecursively(tmpDir);
                throw new IOException("无法删除或改名旧 dsh 树: " + dshDir + "（保留现场供诊断）");
            }
        }
        // If the first rename fails, whatever is at dshDir is removed and the rename is tried once
        // more.
        if (!tmpDir.renameTo(dshDir)) {
            makeWritable(dshDir); deleteTree(dshDir); // best-effort 清掉残留后重试
            if (!tmpDir.renameTo(dshDir)) { restoreKeep(keep, dshDir); throw new IOException("无法把解压结果移动到 " + dshDir + (old.exists() ? "（旧树保留在 " + old + " 供诊断）" : "")); }
        }
        // 放回暂存的已装版本
        restoreKeep(keep, dshDir);
        // best-effort：后台删除暂存目录与旧树
        if (keep.exists()) backgroundDelete(keep);
        if (old.exists()) backgroundDelete(old);

        // Requires the updater script plus either the launcher or the server bin.js.
        boolean ok = new File(dshDir, "bin/dsh-update.js").isFile()
                && (new File(dshDir, "bin/dshtool").isFile()
                || new File(dshDir, "lib/node_modules/@deepseek-ai/dsh/lib/bin.js").isFile());
        if (!ok) throw new IOException("新 dsh 树缺少 bin/dsh-update.js 或启动器");
        // The stamp is written only after the swap succeeds, so any failure above triggers a fresh
        // extraction on the next launch.
        writeText(stampFile, appStamp);
        writeNodeShim(dshDir);
        DshLog.i(TAG, "bundle installed: " + total + " bytes, stamp=" + appStamp);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_STATE, "starting")
                .putInt(KEY_PROGRESS, -1).apply();
    }

    interface ZipProgress { void onProgress(int pct); }

    /**
     * If package info cannot be read, the constant "0:unknown" keeps the stamp stable, so it does
     * not force a re-extract on every launch.
     */
    String packageStamp() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.lastUpdateTime + ":" + pi.versionName;
        } catch (Throwable t) {
            return "0:unknown";
        }
    }

    /** 写 HOME/.npmrc：复制方式导入包，并指定 prefix/cache/store-dir；内容不变则不写。 */
    void writeNpmrc(File home) {
        // The comparison uses readText, which reads at most 4096 bytes. That is enough for these
        // four short lines.
        String content =
                "package-import-method=copy\n" +
                "prefix=" + new File(home, ".npm-global").getAbsolutePath() + "\n" +
                "cache=" + new File(home, ".npm").getAbsolutePath() + "\n" +
                "store-dir=" + new File(home, ".pnpm-store").getAbsolutePath() + "\n";
        File f = new File(home, ".npmrc");
        String cur = readText(f);
        if (content.equals(cur)) return;
        writeText(f, content);
        DshLog.i(TAG, "wrote npmrc: " + content.replace("\n", "; "));
    }

    /** 在 dsh/bin/node 写一个 shell shim，把 `node ...` 转给 nativeLibraryDir 里的 libnode.so。 */
    void writeNodeShim(File dshDir) {
        File lib = new File(getApplicationInfo().nativeLibraryDir, "libnode.so");
        if (!lib.isFile()) return;
        File dst = new File(dshDir, "bin/node");
        String script = "#!/system/bin/sh\nexec \"" + lib.getAbsolutePath() + "\" \"$@\"\n";
        String cur = readText(dst);
        if (!dst.isFile() || !script.equals(cur)) {
            File parent = dst.getParentFile();
            if (parent != null) parent.mkdirs();
            writeText(dst, script);
            dst.setExecutable(true, false);
            dst.setReadable(true, false);
            DshLog.i(TAG, "node shim: " + dst + " -> " + lib);
            return;
        }
        // An unchanged script only gets its execute bit restored if it was lost.
        if (!dst.canExecute()) dst.setExecutable(true, false);
    }

    /**
     * Only regular files are exported. A missing optional native helper leaves the variable unset,
     * not empty.
     */
    static void putIfExists(Map<String,String> env, String var, File f) {
        if (f.isFile()) env.put(var, f.getAbsolutePath());
    }

    /** 优先用 nativeLibraryDir/libnode.so，其次 dsh/bin/node。 */
    File resolveNode(File dshDir) throws IOException {
        ApplicationInfo ai = getApplicationInfo();
        File nativeLib = new File(ai.nativeLibraryDir, "libnode.so");
        if (nativeLib.isFile()) {
            DshLog.i(TAG, "node = " + nativeLib + " (" + nativeLib.length() + " bytes, native dir)");
            return nativeLib;
        }
        File local = new File(dshDir, "bin/node");
        if (local.isFile()) {
            DshLog.i(TAG, "node = " + local + " (" + local.length() + " bytes, bundle)");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                DshLog.e(TAG, "警告: filesDir 中的可执行文件在 Android 10+ 受 SELinux W^X 限制，正常安装的 APK 应带 nativeLibraryDir/libnode.so");
            }
            return local;
        }
        throw new IOException("找不到 node：nativeLibraryDir/libnode.so 与 dsh/bin/node 都不存在");
    }

    /** 检查可用空间（MiB）；不足时抛异常。 */
    void ensureFreeSpace(long needMiB) throws IOException {
        try {
            long avail = new StatFs(getFilesDir().getAbsolutePath()).getAvailableBytes();
            DshLog.i(TAG, "free space: " + avail / 1048576L + " MiB, need " + needMiB + " MiB");
            if (avail < needMiB * 1048576L) {
                throw new IOException("存储空间不足：剩余 " + avail / 1048576L
                        + " MiB，首次启动需要约 " + needMiB + " MiB；请清理后重试");
            }
        } catch (IllegalArgumentException e) { /* 无法统计时不拦 */ }
    }

    /** 把 assets 里的 zip 解压到 dest，返回写出的字节数；跳过指向 dest 之外的条目。 */
    long unzipAsset(String asset, File dest, ZipProgress progress) throws IOException {
        long totalLen = 0L;
        try {
            AssetFileDescriptor fd = getAssets().openFd(asset);
            totalLen = fd.getLength();
            fd.close();
        } catch (IOException e) { /* 取不到长度时不报进度 */ }
        InputStream raw;
        try {
            raw = getAssets().open(asset);
        } catch (IOException e) {
            throw new IOException("APK 内缺少 assets/" + asset + "（这个包只用于壳验证？）", e);
        }
        CountingInputStream counter = new CountingInputStream(new BufferedInputStream(raw, 65536));
        ZipInputStream zin = new ZipInputStream(counter);
        try {
            byte[] buf = new byte[65536];
            // Zip path check: the canonical path of each entry must start with the canonical dest
            // plus a separator. Entries that resolve outside dest, or to dest itself, are skipped.
            String root = dest.getCanonicalPath() + File.separator;
            int lastPct = -1;
            long written = 0L;
            int files = 0;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) continue;
                if (entry.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zin.read(buf)) > 0) { os.write(buf, 0, n); written += n; }
                } finally {
                    os.close();
                }
                files++;
                if (files % 2000 == 0) {
                    DshLog.i(TAG, "extract " + files + " files, " + written / 1048576L + " MiB");
                }
                if (totalLen > 0L && progress != null) {
                    // Progress is compressed bytes consumed divided by the asset length. For
                    // example 150 MiB of a 400 MiB asset gives 37. Reports come only in steps of
                    // at least 2 and are capped at 99, leaving 100 to the caller.
                    int pct = (int) (counter.count * 100L / totalLen);
                    if (pct >= lastPct + 2) {
                        progress.onProgress(Math.min(pct, 99));
                        lastPct = pct;
                    }
                }
                String name = entry.getName();
                // Native modules, shared libraries and everything under bin/ get execute and read
                // bits for all users.
                if (name.endsWith(".node") || name.endsWith(".so") || name.startsWith("bin/")) {
                    out.setExecutable(true, false);
                    out.setReadable(true, false);
                }
            }
            return written;
        } finally {
            zin.close();
        }
    }

    // ---- 辅助 ----

    static void makeWritable(File f) {
        if (f == null || !f.exists()) return;
        try { if (!f.setWritable(true, false)) Log.w(TAG, "setWritable 失败: " + f); }
        catch (Throwable t) { /* 尽力 */ }
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) makeWritable(k);
        }
    }

    /**
     * Clears the read-only bit before each delete and keeps deleting siblings after a failure. It
     * returns false if anything remains.
     */
    static boolean deleteTree(File root) {
        if (root == null || !root.exists()) return true;
        boolean ok = true;
        if (root.isDirectory()) {
            File[] kids = root.listFiles();
            if (kids != null) for (File k : kids) ok &= deleteTree(k);
        }
        try { root.setWritable(true, false); } catch (Throwable ignore) {}
        if (!root.delete()) { Log.w(TAG, "failed to delete " + root); ok = false; }
        return ok;
    }

    /** 把暂存的 versions/ 与 active.json 放回新解压的 dsh 树。 */
    void restoreKeep(File keep, File dshDir) {
        if (keep == null || !keep.isDirectory()) return;
        File keepV = new File(keep, "versions");
        if (keepV.isDirectory()) {
            File target = new File(dshDir, "versions");
            if (!keepV.renameTo(target)) {
                // 目标已存在时先清空再试；仍失败则之后重新 bootstrap
                deleteRecursively(target);
                if (keepV.renameTo(target)) DshLog.i(TAG, "恢复 versions 完成");
                else DshLog.e(TAG, "恢复 versions 失败（已装版本可能需重新下载）: " + keepV);
            } else DshLog.i(TAG, "恢复 versions 完成");
        }
        File ka = new File(keep, "active.json");
        if (ka.isFile() && !ka.renameTo(new File(dshDir, "active.json"))) DshLog.w(TAG, "恢复 active.json 失败（会重新 bootstrap）");
    }

    /** 在后台线程删除目录树，不阻塞启动。 */
    void backgroundDelete(final File tree) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                makeWritable(tree);
                if (deleteTree(tree)) DshLog.i(TAG, "后台删除完成: " + tree);
                else DshLog.w(TAG, "后台删除未完全成功: " + tree);
            } catch (Throwable t) { DshLog.w(TAG, "后台删除异常（忽略）: " + tree + " : " + t); }
        } }, "dsh-cleanup-tree").start();
    }

    /**
     * Unlike deleteTree, this does not clear the read-only bit and gives no result.
     */
    static void deleteRecursively(File root) {
        if (root == null || !root.exists()) return;
        if (root.isDirectory()) {
            File[] kids = root.listFiles();
            if (kids != null) for (File k : kids) deleteRecursively(k);
        }
        if (!root.delete()) Log.w(TAG, "failed to delete " + root);
    }

    /**
     * Reads at most 4096 bytes in a single read call. It returns "" for an empty file and null for
     * a missing file or an error.
     */
    static String readText(File f) {
        if (f == null || !f.isFile()) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] b = new byte[(int) Math.min(f.length(), 4096)];
            int n = in.read(b);
            return n <= 0 ? "" : new String(b, 0, n, "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Overwrites the whole file. Failures are only logged, so callers cannot tell whether the
     * write happened.
     */
    static void writeText(File f, String s) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(s.getBytes("UTF-8"));
        } catch (Throwable t) {
            Log.w(TAG, "write " + f + " failed: " + t);
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Reads a private "pid" field by reflection, used only for logging. It returns "?" when the
     * field is missing or cannot be accessed.
     */
    static String pidOf(Process p) {
        try {
            Field f = p.getClass().getDeclaredField("pid");
            f.setAccessible(true);
            return String.valueOf(f.getInt(p));
        } catch (Throwable t) {
            return "?";
        }
    }

    // ---- 生命周期 ----

    @Override public IBinder onBind(Intent i) { return null; }
    /**
     * Clears live first so static helpers stop using this instance. stopRequested is set before
     * the child is killed so runOnce sees a user stop, and the interrupt breaks runLoop out of its
     * retry sleep.
     */
    @Override public void onDestroy() {
        live = null;
        DshLog.i(TAG, "service onDestroy");
        stopRequested = true;
        try { stopForeground(true); } catch (Throwable ignore) {}
        Process p = proc;
        if (p != null) { try { p.destroy(); } catch (Throwable ignore) {} }
        Thread w = worker;
        if (w != null) w.interrupt();
        super.onDestroy();
    }

    /** 统计已读字节数，用于解压进度。 */
    static final class CountingInputStream extends FilterInputStream {
        /**
         * Updated and read on the extracting thread only. It counts the compressed bytes
         * ZipInputStream has pulled through the buffer.
         */
        long count;
        CountingInputStream(InputStream in) { super(in); }
        @Override public int read() throws IOException {
            int b = super.read(); if (b >= 0) count++; return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len); if (n > 0) count += n; return n;
        }
    }
}
