package com.valvalia;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * JS 与宿主的通道：toast / hideKeyboard / 文件浏览 /
 * 读文件、导出（zip）、日志 / runShell 等。
 */
final class HostBridge {

  private static final String TAG = "dsh";
  private static final String PREFS = "valvalia";
  private static final String EXPORT_TREE_KEY = "exportTree";   // SAF 选中的导出文件夹
  private static final String IMPORT_DIR_KEY = "importDir";     // setImportDir 设置的导入目标目录（guest 路径）

  // 日志编辑器读取窗口：默认每个条目最多传给 JS 多少字符
  private static final int LOG_WINDOW = 200000;

  // 控制台 shell：输出上限与超时。
  private static final int SHELL_MAX_BYTES = 512 * 1024;
  private static final int SHELL_TIMEOUT_MS = 120_000;

  private final MainActivity activity;

  // ---- 控制台 shell：id → 流式进程 ---------------------------------------

  private final AtomicInteger shellSeq = new AtomicInteger();
  private final ConcurrentHashMap<String, Process> shells = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, Boolean> stopped = new ConcurrentHashMap<>();

  HostBridge(MainActivity activity) {
    this.activity = activity;
  }

  // ---- 基本宿主能力 ------------------------------------------------------

  @JavascriptInterface
  public void toast(String message) {
    if (message != null && !message.isEmpty()) {
      activity.toast(message);
    }
  }

  @JavascriptInterface
  public void hideKeyboard() {
    activity.hideKeyboard();
  }

  @JavascriptInterface
  public String appInfo() {
    return "{\"versionName\":" + json(activity.versionName())
        + ",\"versionCode\":" + activity.versionCode()
        + ",\"package\":" + json(activity.getPackageName()) + "}";
  }

  // ---- 路径解析：导出目录 = dsh 工作目录，显示为 guest 路径 /root/... ------

  private File root() {
    File workspace = DshService.workspaceDir();
    File r = workspace != null ? workspace : activity.getFilesDir();
    if (!r.isDirectory()) {
      r.mkdirs();
    }
    return r;
  }

  /** 把相对路径解析成绝对 File；拒绝越出导出根目录（防 .. 逃逸）。 */
  private File resolve(String rel) {
    String clean = normalize(rel);
    if (clean == null) {
      return null;
    }
    File base = root();
    File target = clean.isEmpty() ? base : new File(base, clean);
    try {
      String baseCanon = base.getCanonicalPath();
      String targetCanon = target.getCanonicalPath();
      if (targetCanon.equals(baseCanon) || targetCanon.startsWith(baseCanon + File.separator)) {
        return new File(targetCanon);
      }
    } catch (IOException ignored) {
    }
    return null;
  }

  /** 规整路径分隔符、消去 . ，拒绝越出（出现 ..）和含 NUL 的段。 */
  private static String normalize(String rel) {
    if (rel == null) {
      return "";
    }
    String s = rel.replace('\\', '/').trim();
    StringBuilder out = new StringBuilder(s.length());
    for (String part : s.split("/")) {
      if (part.isEmpty() || part.equals(".")) {
        continue;
      }
      if (part.equals("..")) {
        return null;
      }
      if (part.indexOf('\u0000') >= 0) {
        return null;
      }
      if (out.length() > 0) {
        out.append('/');
      }
      out.append(part);
    }
    return out.toString();
  }

  /** 导出根目录相对路径（"" = 导出根本身）。 */
  private String rel(String path) {
    String clean = normalize(path);
    if (clean == null) {
      return null;
    }
    if (clean.equals("root")) {
      return "";
    }
    if (clean.startsWith("root/")) {
      return clean.substring("root/".length());
    }
    // 绝对路径：必须位于导出根目录之下，否则拒绝。
    if (path != null && path.startsWith("/")) {
      String rootAbsolute = normalize(root().getAbsolutePath());
      if (rootAbsolute == null) {
        return null;
      }
      if (clean.equals(rootAbsolute)) {
        return "";
      }
      if (!clean.startsWith(rootAbsolute + "/")) {
        return null;
      }
      return clean.substring(rootAbsolute.length() + 1);
    }
    return clean;
  }

  // ---- 文件浏览 ------------------------------------------------------------

  @JavascriptInterface
  public String listDir(String path, boolean dotfiles) {
    String rel = rel(path);
    if (rel == null) {
      return "{\"ok\":false,\"error\":\"invalid path\"}";
    }
    StringBuilder sb = new StringBuilder(2048);
    sb.append("{\"path\":").append(json(rel));
    sb.append(",\"guest\":").append(json(rel.isEmpty() ? "/root" : "/root/" + rel));
    int slash = rel.lastIndexOf('/');
    sb.append(",\"parent\":").append(json(slash < 0 ? "" : rel.substring(0, slash)));
    File dir = resolve(rel);
    if (dir == null || !dir.isDirectory()) {
      sb.append(",\"ok\":false,\"missing\":true,\"entries\":[]}");
      return sb.toString();
    }
    File[] children = dir.listFiles();
    if (children == null) {
      children = new File[0];
    }
    Arrays.sort(children, new Comparator<File>() {
      @Override
      public int compare(File a, File b) {
        // 目录在前，再按名字（忽略大小写）
        if (a.isDirectory() != b.isDirectory()) {
          return a.isDirectory() ? -1 : 1;
        }
        return a.getName().compareToIgnoreCase(b.getName());
      }
    });
    sb.append(",\"ok\":true,\"missing\":false,\"entries\":[");
    boolean first = true;
    for (File child : children) {
      String name = child.getName();
      if (!dotfiles && name.startsWith(".")) {
        continue;
      }
      if (!first) {
        sb.append(',');
      }
      first = false;
      String childRel = rel.isEmpty() ? name : rel + "/" + name;
      sb.append("{\"name\":").append(json(name));
      sb.append(",\"rel\":").append(json(childRel));
      sb.append(",\"dir\":").append(child.isDirectory());
      sb.append(",\"bytes\":").append(child.isDirectory() ? 0 : child.length());
      sb.append('}');
    }
    sb.append("]}");
    return sb.toString();
  }

  /** 读文本文件（供编辑器）：超大截断、二进制拒绝。 */
  @JavascriptInterface
  public String readText(String path, int maxBytes) {
    File file = resolve(rel(path));
    if (file == null) {
      return "{\"ok\":false,\"error\":\"invalid path\"}";
    }
    if (!file.isFile()) {
      return "{\"ok\":false,\"error\":\"missing\"}";
    }
    int cap = maxBytes <= 0 ? 256 * 1024 : Math.max(1024, Math.min(maxBytes, SHELL_MAX_BYTES));
    long size = file.length();
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      byte[] data = new byte[(int) Math.min(size, cap)];
      raf.readFully(data);
      // 二进制检测：读入部分出现 NUL 即认为是二进制，编辑器不打开
      for (int i = 0; i < data.length; i++) {
        if (data[i] == 0) {
          return "{\"ok\":false,\"error\":\"binary\",\"bytes\":" + size + "}";
        }
      }
      String text = new String(data, StandardCharsets.UTF_8);
      boolean truncated = size > data.length;
      return "{\"ok\":true,\"bytes\":" + size + ",\"truncated\":" + truncated
          + ",\"text\":" + json(text) + "}";
    } catch (IOException ex) {
      return "{\"ok\":false,\"error\":\"read\"}";
    }
  }

  /** 读图片文件 → data URL，供查看器。12MB 以内，支持 png/jpg/webp/gif/bmp。 */
  @JavascriptInterface
  public String readImage(String path) {
    File file = resolve(rel(path));
    if (file == null) {
      return "{\"ok\":false,\"error\":\"invalid path\"}";
    }
    if (!file.isFile()) {
      return "{\"ok\":false,\"error\":\"missing\"}";
    }
    String name = file.getName().toLowerCase(Locale.ROOT);
    String mime = null;
    if (name.endsWith(".png")) mime = "image/png";
    else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) mime = "image/jpeg";
    else if (name.endsWith(".webp")) mime = "image/webp";
    else if (name.endsWith(".gif")) mime = "image/gif";
    else if (name.endsWith(".bmp")) mime = "image/bmp";
    if (mime == null) {
      return "{\"ok\":false,\"error\":\"unsupported\"}";
    }
    if (file.length() > 12 * 1024 * 1024) {
      return "{\"ok\":false,\"error\":\"too-big\",\"bytes\":" + file.length() + "}";
    }
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      byte[] data = new byte[(int) file.length()];
      raf.readFully(data);
      String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
      return "{\"ok\":true,\"mime\":\"" + mime + "\",\"bytes\":" + data.length
          + ",\"data\":\"data:" + mime + ";base64," + b64 + "\"}";
    } catch (IOException ex) {
      return "{\"ok\":false,\"error\":\"read\"}";
    }
  }

  /** 删除导出树内条目（不能删根本身）。 */
  @JavascriptInterface
  public String deleteEntry(String path) {
    String rel = rel(path);
    if (rel == null || rel.isEmpty()) {
      return "{\"ok\":false,\"error\":\"invalid path\"}";
    }
    File file = resolve(rel);
    if (file == null || file.equals(root())) {
      return "{\"ok\":false,\"error\":\"invalid path\"}";
    }
    if (!file.exists()) {
      return "{\"ok\":false,\"error\":\"missing\"}";
    }
    boolean ok = deleteTree(file);
    return ok ? "{\"ok\":true,\"rel\":" + json(rel) + "}"
        : "{\"ok\":false,\"error\":\"could not delete\"}";
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // ---- 设置页：dshtool 版本、检查并更新 ------------------------------------

  /** dshtool 的当前版本与更新状态（从 dshtool prefs 读出来给页面）。 */
  @JavascriptInterface
  public String updateInfo() {
    SharedPreferences p = activity.getSharedPreferences(DshService.PREFS, Context.MODE_PRIVATE);
    return "{\"version\":" + json(DshService.version())
        + ",\"updating\":" + DshService.isUpdating()
        + ",\"available\":" + json(p.getString(DshService.KEY_AVAIL, ""))
        + ",\"updated\":" + json(p.getString(DshService.KEY_UPDATED, ""))
        + ",\"state\":" + json(p.getString(DshService.KEY_STATE, "")) + "}";
  }

  /** 检查 dshtool 新版本（DshService.checkUpdate）。 */
  @JavascriptInterface
  public boolean checkUpdate() {
    return DshService.checkUpdate();
  }

  /** 应用更新（DshService.applyUpdate）。 */
  @JavascriptInterface
  public boolean applyUpdate() {
    return DshService.applyUpdate();
  }

  /** 让 Activity 重启 dsh。 */
  @JavascriptInterface
  public void restartDsh() {
    activity.restartDsh();
  }

  // ---- 导出目录（SAF 文件夹选择）-------------------------------------------

  /** 当前导出目录：{"mode":"tree"|"download","label":...}。 */
  @JavascriptInterface
  public String getExportDir() {
    String tree = prefs().getString(EXPORT_TREE_KEY, null);
    if (tree != null && !tree.isEmpty()) {
      return "{\"mode\":\"tree\",\"label\":" + json(describeTree(tree)) + "}";
    }
    return "{\"mode\":\"download\",\"label\":\"Download\"}";
  }

  /** 弹系统目录选择器（结果异步经 evalJs 回传 → __valvaliaExportDir）。 */
  @JavascriptInterface
  public void chooseExportDir() {
    activity.pickExportDir();
  }

  // ---- 导入目录 ----------------------------------------------------------------

  /** 设置导入目标目录（导出根树内相对路径）。返回 {"ok":true,"path":...,"guest":"/root/..."}。 */
  @JavascriptInterface
  public String setImportDir(String path) {
    String r = rel(path);
    if (r == null) {
      return "{\"ok\":false,\"error\":\"invalid path\"}";
    }
    File target = resolve(r);
    if (target == null) {
      return "{\"ok\":false,\"error\":\"invalid path\"}";
    }
    if (!target.isDirectory() && !target.mkdirs()) {
      return "{\"ok\":false,\"error\":\"could not create\"}";
    }
    String guest = r.isEmpty() ? "/root" : "/root/" + r;
    prefs().edit().putString(IMPORT_DIR_KEY, guest).apply();
    return "{\"ok\":true,\"path\":" + json(r) + ",\"guest\":" + json(guest) + "}";
  }

  // ---- 导出所选文件/文件夹成 zip ------------------------------------------

  /**
   * 把 selection（按行分隔，每行是导出根树内相对路径）里的文件/文件夹打成 zip
   * 暂存到缓存目录，再写到导出目录（SAF 选择的文件夹或应用目录下的 Download），然后删缓存。
   * 返回结果对象：{"ok":true,"path":"显示路径","count":M,"bytes":N}。
   */
  @JavascriptInterface
  public String exportZip(String selection, String zipName) {
    List<String> rels = new ArrayList<>();
    if (selection != null) {
      for (String piece : selection.split("\n")) {
        String trimmed = piece.trim();
        if (!trimmed.isEmpty()) {
          rels.add(trimmed);
        }
      }
    }
    if (rels.isEmpty()) {
      return "{\"ok\":false,\"error\":\"nothing selected\"}";
    }

    File tmp = new File(activity.getCacheDir(), "valvalia-export.zip");
    int count = 0;
    try (ZipOutputStream zos = new ZipOutputStream(
        new BufferedOutputStream(new FileOutputStream(tmp)))) {
      byte[] buf = new byte[64 * 1024];
      for (String rel : rels) {
        String clean = normalize(rel);
        File target = resolve(rel);
        if (target == null || clean == null || !target.exists()) {
          continue;
        }
        count += zipTree(zos, target, clean, buf);
      }
    } catch (IOException ex) {
      DshLog.w(TAG, "导出失败: " + ex);
      tmp.delete();
      return "{\"ok\":false,\"error\":\"zip\"}";
    }

    long bytes = tmp.length();
    if (count == 0) {
      tmp.delete();
      return "{\"ok\":false,\"error\":\"nothing selected\"}";
    }

    String finalName = sanitize(zipName);
    String shown = saveZip(tmp, finalName);
    tmp.delete();
    if (shown == null) {
      return "{\"ok\":false,\"error\":\"could not write to that folder\"}";
    }
    return "{\"ok\":true,\"path\":" + json(shown) + ",\"count\":" + count + ",\"bytes\":" + bytes + "}";
  }

  // ---- zip 打包 -------------------------------------------------------------

  /**
   * 递归把 file 写入 zos，条目名用 parentRel（正斜杠相对路径），子项按名字排序：
   *   zipTree(zos, workspace/home, "home") → "home/..."
   * 返回写入的文件条目数。
   */
  private static int zipTree(ZipOutputStream zos, File file, String parentRel, byte[] buf)
      throws IOException {
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children == null) {
        return 0;
      }
      Arrays.sort(children, new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
          return a.getName().compareToIgnoreCase(b.getName());
        }
      });
      int total = 0;
      for (File child : children) {
        total += zipTree(zos, child, parentRel + "/" + child.getName(), buf);
      }
      return total;
    }
    zos.putNextEntry(new ZipEntry(parentRel));
    try (InputStream in = new FileInputStream(file)) {
      int n;
      while ((n = in.read(buf)) >= 0) {
        zos.write(buf, 0, n);
      }
    }
    zos.closeEntry();
    return 1;
  }

  private static String sanitize(String zipName) {
    String n = zipName == null ? "" : zipName.trim();
    n = n.replaceAll("[\\\\/:*?\"<>|]", "-");
    if (n.isEmpty()) {
      n = "valvalia";
    }
    if (!n.toLowerCase(Locale.ROOT).endsWith(".zip")) {
      n = n + ".zip";
    }
    return n;
  }

  /**
   * 把 zip 写到导出目录。优先 SAF 文件夹；否则写到应用外部私有目录下的 Download/。
   * 返回显示路径；null = 失败。
   */
  private String saveZip(File zip, String name) {
    String treeUri = prefs().getString(EXPORT_TREE_KEY, null);
    if (treeUri != null && !treeUri.isEmpty()) {
      String shown = writeToTree(treeUri, name, zip);
      if (shown != null) {
        return shown;
      }
      DshLog.w(TAG, "SAF 导出失败，回退应用目录: " + treeUri);
    }
    // 兜底：应用私有 Download/（免额外权限就能写）
    File dir = new File(activity.getExternalFilesDir(null), "Download");
    if (!dir.isDirectory() && !dir.mkdirs()) {
      return null;
    }
    File out = new File(dir, name);
    try (InputStream in = new FileInputStream(zip);
        OutputStream os = new FileOutputStream(out)) {
      byte[] buf = new byte[64 * 1024];
      int n;
      while ((n = in.read(buf)) >= 0) {
        os.write(buf, 0, n);
      }
    } catch (IOException ex) {
      DshLog.w(TAG, "写 zip 失败: " + out + " " + ex);
      return null;
    }
    return out.getAbsolutePath();
  }

  /** 用 SAF tree uri 在选中文件夹里新建 zip，写入。成功返回显示名（非完整路径）；失败 null。 */
  private String writeToTree(String treeUriString, String name, File zip) {
    try {
      Uri treeUri = Uri.parse(treeUriString);
      ContentResolver resolver = activity.getContentResolver();
      // createDocument takes the folder's document uri, not the bare tree uri.
      Uri dirUri = DocumentsContract.buildDocumentUriUsingTree(
          treeUri, DocumentsContract.getTreeDocumentId(treeUri));
      Uri docUri = DocumentsContract.createDocument(resolver, dirUri, "application/zip", name);
      if (docUri == null) {
        return null;
      }
      try (OutputStream os = resolver.openOutputStream(docUri);
          InputStream in = new FileInputStream(zip)) {
        if (os == null) {
          return null;
        }
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) >= 0) {
          os.write(buf, 0, n);
        }
      }
      return outName(docUri);
    } catch (Exception ex) {
      DshLog.w(TAG, "SAF createDocument 失败: " + ex);
      return null;
    }
  }

  /** createDocument 返回 uri → 显示名（取 document id 冒号后段）。 */
  private static String outName(Uri docUri) {
    try {
      String docId = DocumentsContract.getDocumentId(docUri);
      int colon = docId.indexOf(':');
      return colon >= 0 ? docId.substring(colon + 1) : docId;
    } catch (Exception ignored) {
      return docUri.toString();
    }
  }

  /** 把 SAF tree uri 换成可显示的名（最后一段）。 */
  private static String describeTree(String treeUriString) {
    try {
      Uri uri = Uri.parse(treeUriString);
      String docId = DocumentsContract.getTreeDocumentId(uri);
      int colon = docId.indexOf(':');
      String tail = colon >= 0 ? docId.substring(colon + 1) : docId;
      if (tail == null || tail.isEmpty()) {
        return "所选文件夹";
      }
      int slash = tail.lastIndexOf('/');
      return slash >= 0 ? tail.substring(slash + 1) : tail;
    } catch (Exception ignored) {
      return "所选文件夹";
    }
  }

  void onExportTreePicked(Uri treeUri) {
    if (treeUri == null) {
      return;
    }
    prefs().edit().putString(EXPORT_TREE_KEY, treeUri.toString()).apply();
    activity.evalJs("window.__valvaliaExportDir && window.__valvaliaExportDir({mode:'tree',label:"
        + json(describeTree(treeUri.toString())) + "})");
  }

  // ---- 控制台 shell：在 app 内跑用户输入的命令 ------------------------------

  /**
   * 在宿主 /system/bin/sh 跑用户输入的 command。
   * 输出 stdout+stderr 合一；运行中每批输出经 evalJs
   * `window.__valvaliaShellChunk(id, chunk)` 回传；结束回
   * `window.__valvaliaShellResult(id, payload)`。立即返回 id。
   *
   * dir = 相对导出根目录的子目录（"" = 根本身），显示为 /root/...；
   * 环境：PATH=/system/bin:/system/xbin:/product/bin，HOME=filesDir，TMPDIR=cacheDir。
   * 命令在后台线程执行，不阻塞 bridge 调用线程。
   */
  @JavascriptInterface
  public String runShell(String command, String dir) {
    final String id = "sh" + shellSeq.incrementAndGet();
    if (command == null || command.trim().isEmpty()) {
      return id;
    }
    final String rel = rel(dir == null ? "" : dir);
    final String cleanRel = rel == null ? "" : rel;
    final String cwdGuest = cleanRel.isEmpty() ? "/root" : "/root/" + cleanRel;
    final File cwd = resolve(cleanRel);
    final String script = command.trim();
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        String payload = shellPayload(id, script, cwdGuest, cwd);
        activity.evalJs("window.__valvaliaShellResult && window.__valvaliaShellResult("
            + "\"" + id + "\", " + json(payload) + ")");
      }
    }, "valvalia-shell");
    t.setDaemon(true);
    t.start();
    return id;
  }

  @JavascriptInterface
  public void killShell(String id) {
    if (id == null) return;
    stopped.put(id, Boolean.TRUE);
    Process p = shells.remove(id);
    if (p != null) {
      try { p.destroy(); } catch (Throwable ignored) {}
    }
  }

  private String shellPayload(String id, String script, String cwdGuest, File cwd) {
    long startedAt = System.currentTimeMillis();
    StringBuilder sb = new StringBuilder(1024);
    sb.append("{\"command\":").append(json(script));
    sb.append(",\"cwd\":").append(json(cwdGuest));
    Process proc = null;
    int code = -1;
    boolean truncated = false;
    boolean timedOut = false;
    long deadline = startedAt + SHELL_TIMEOUT_MS;
    StringBuilder out = new StringBuilder(); // 最终 payload 里的输出（≤ SHELL_MAX_BYTES 个字符）
    try {
      ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", "-c", script);
      pb.directory(cwd);
      pb.redirectErrorStream(true);
      Map<String, String> env = pb.environment();
      env.put("PATH", "/system/bin:/system/xbin:/product/bin");
      env.put("HOME", activity.getFilesDir().getAbsolutePath());
      env.put("TMPDIR", activity.getCacheDir().getAbsolutePath());

      proc = pb.start();
      shells.put(id, proc);
      // killShell may have come before the process was registered.
      if (stopped.containsKey(id)) proc.destroy();
      // The deadline also ends a command that prints nothing while the read below waits.
      final Process running = proc;
      Thread watchdog = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            if (!running.waitFor(SHELL_TIMEOUT_MS, TimeUnit.MILLISECONDS)) running.destroy();
          } catch (InterruptedException ignored) {
          }
        }
      }, "valvalia-shell-timeout");
      watchdog.setDaemon(true);
      watchdog.start();

      char[] buf = new char[4096];
      StringBuilder chunkBuf = new StringBuilder();
      long lastFlushAt = 0;
      // Decoded as a stream, so a character split across two reads stays whole.
      try (Reader in = new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8)) {
        int n;
        while ((n = in.read(buf)) >= 0) {
          String s = new String(buf, 0, n);
          if (out.length() < SHELL_MAX_BYTES) {
            int room = SHELL_MAX_BYTES - out.length();
            out.append(s.length() <= room ? s : s.substring(0, room));
            if (s.length() > room) truncated = true;
          } else {
            truncated = true;
          }
          chunkBuf.append(s);
          long now = System.currentTimeMillis();
          if (now - lastFlushAt > 120 || chunkBuf.length() > 8192) {
            postChunk(id, chunkBuf.toString());
            chunkBuf.setLength(0);
            lastFlushAt = now;
          }
          if (now > deadline) {
            timedOut = true;
            break;
          }
        }
      }
      if (chunkBuf.length() > 0) {
        postChunk(id, chunkBuf.toString());
      }
      if (timedOut) {
        try { proc.destroy(); } catch (Throwable ignored) {}
      }
      code = proc.waitFor();
      if (System.currentTimeMillis() >= deadline) timedOut = true;
    } catch (Exception ex) {
      code = -1;
      sb.append(",\"error\":").append(json(String.valueOf(ex)));
    } finally {
      shells.remove(id);
      if (proc != null) { try { proc.destroy(); } catch (Throwable ignored) {} }
    }
    boolean wasStopped = stopped.remove(id) != null;
    sb.append(",\"ok\":").append(code == 0 && !timedOut && !wasStopped);
    sb.append(",\"code\":").append(code);
    sb.append(",\"truncated\":").append(truncated);
    sb.append(",\"timedOut\":").append(timedOut);
    sb.append(",\"stopped\":").append(wasStopped);
    sb.append(",\"ms\":").append(System.currentTimeMillis() - startedAt);
    sb.append(",\"output\":").append(json(out.toString()));
    sb.append('}');
    return sb.toString();
  }

  private void postChunk(String id, String chunk) {
    if (chunk.isEmpty()) return;
    activity.evalJs("window.__valvaliaShellChunk && window.__valvaliaShellChunk("
        + "\"" + id + "\", " + json(chunk) + ")");
  }

  // ---- 日志：读取窗口（供日志编辑器）----------------------------------------

  /** 读 DshLog 捕获的最近输出 → {"app":{...},"files":[...]}。每条上限 512K 字符。 */
  @JavascriptInterface
  public String readLogs(int maxBytes) {
    int cap = maxBytes <= 0 ? LOG_WINDOW : Math.max(16 * 1024, Math.min(maxBytes, SHELL_MAX_BYTES));
    StringBuilder sb = new StringBuilder(cap + 1024);
    sb.append("{\"app\":{\"versionName\":").append(json(activity.versionName()));
    sb.append(",\"versionCode\":").append(activity.versionCode());
    sb.append(",\"package\":").append(json(activity.getPackageName())).append("},\"files\":[");
    String captured = DshLog.lines(4000);
    appendLogEntry(sb, true, "run", "本次启动", captured, cap);
    appendLogEntry(sb, false, "dsh", "dsh 输出", captured, cap);
    sb.append("]}");
    return sb.toString();
  }

  private static void appendLogEntry(StringBuilder sb, boolean first, String id, String title,
      String text, int cap) {
    if (!first) sb.append(',');
    String body = text == null ? "" : text;
    if (body.length() > cap) {
      body = body.substring(body.length() - cap);
    }
    sb.append("{\"id\":").append(json(id));
    sb.append(",\"title\":").append(json(title));
    sb.append(",\"chars\":").append(body.length());
    sb.append(",\"missing\":").append(text == null);
    sb.append(",\"truncated\":").append(text != null && text.length() > cap);
    sb.append(",\"text\":").append(json(body));
    sb.append('}');
  }

  // ---- JSON 编码（无第三方库；只处理字符串转义，数值/布尔直接拼）----------

  static String json(String value) {
    if (value == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder(value.length() + 16);
    sb.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    sb.append('"');
    return sb.toString();
  }

  private static boolean deleteTree(File file) {
    if (file == null || !file.exists()) {
      return true;
    }
    // A symbolic link is deleted itself, never followed into the folder it points at.
    File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
    if (children != null) {
      for (File child : children) {
        if (!deleteTree(child)) {
          return false;
        }
      }
    }
    return file.delete();
  }

}
