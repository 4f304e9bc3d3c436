/*
 * Installs a bundled UI plugin and links it into the web profile, falling back to the built-in UI
 * on any failure. ensure first compares the SHA-256 of the tar asset with a digest saved in a
 * marker file, and extracts the tar only when they differ or client.js is missing. It then copies
 * the registration script and the workspace patch, runs node on the script, and points a
 * node_modules symlink at the plugin directory. run, copyAsset, assetDigest and the small file
 * helpers serve only these steps. Every error ends in a log line, never a thrown exception.
 */
package com.valvalia;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 把 assets 里的 valvalia-ui 界面插件解包到 {@code files/plugin}，用 node 跑
 * {@code register-bundle.js} 注册到 {@code profiles/web}，并在其 {@code node_modules} 下建立
 * 指向插件目录的符号链接。
 *
 * <p>幂等：以 APK 内 {@code valvalia-ui.tar} 的哈希判「需不需要重新解包」。全程包在 try/catch 里，
 * 失败只记日志，继续用内置界面。
 */
final class ValvaliaUi {

    private static final String TAG = "dsh";
    private static final String ASSET_TAR = "valvalia-ui.tar";
    private static final String ASSET_REGISTER = "register-bundle.js";
    private static final String ASSET_PATCH = "dsh-workspace.yml";

    private ValvaliaUi() {}

    /**
     * Extraction depends only on the digest and client.js, but the asset copies and the
     * registration run on every call. A registration failure skips the symlink step and is logged
     * by the outer catch.
     */
    static void ensure(Context ctx, File install, File dshHome, Map<String, String> env) {
        try {
            File pluginsDir = new File(ctx.getFilesDir(), "plugin");
            File pluginRoot = new File(pluginsDir, "valvalia-ui");
            String digest = assetDigest(ctx.getAssets(), ASSET_TAR);
            File marker = new File(pluginsDir, ".valvalia-ui");
            String have = readText(marker);

            if (digest == null) {
                DshLog.w(TAG, "缺少 assets/" + ASSET_TAR + "，跳过界面插件");
                return;
            }

            // readText returns "" when the marker is absent, so a first run always extracts. A
            // later run skips extraction only when the stored hex digest matches and client.js
            // still exists.
            if (!digest.equals(have.trim()) || !new File(pluginRoot, "client.js").isFile()) {
                DshLog.i(TAG, "解包界面插件 " + ASSET_TAR + " → " + pluginRoot);
                // Clearing the old tree first keeps files from an earlier tar from surviving
                // beside the new contents.
                deleteTree(pluginRoot);
                if (!pluginsDir.isDirectory() && !pluginsDir.mkdirs()) {
                    throw new IOException("无法创建 " + pluginsDir);
                }
                try (InputStream in = ctx.getAssets().open(ASSET_TAR)) {
                    Tar.extract(in, pluginsDir);
                }
                if (!new File(pluginRoot, "client.js").isFile()) {
                    throw new IOException("解包后缺少 client.js");
                }
                // The marker is written only after client.js is confirmed. If extraction fails
                // partway, no new marker is saved and the next call tries again.
                writeText(marker, digest);
            }

            File registrar = new File(pluginsDir, ASSET_REGISTER);
            copyAsset(ctx.getAssets(), ASSET_REGISTER, registrar);
            File patchYml = new File(pluginsDir, ASSET_PATCH);
            copyAsset(ctx.getAssets(), ASSET_PATCH, patchYml);

            File profilesDir = new File(dshHome, "profiles/web");
            // 优先用 nativeLibraryDir/libnode.so，找不到再用安装目录下的 bin/node。
            File node = new File(ctx.getApplicationInfo().nativeLibraryDir, "libnode.so");
            // The copy in the native library directory wins. The bin/node under the install
            // directory is used only when that file is absent.
            if (!node.isFile()) node = new File(install, "bin/node");
            if (!node.isFile()) {
                DshLog.w(TAG, "找不到 node，界面插件跳过注册");
                return;
            }
            // The script receives the profile directory, the plugin name and the plugin root as
            // arguments. A non-zero exit comes back from run as an IOException.
            String out = run(node, new String[]{node.getAbsolutePath(), registrar.getAbsolutePath(),
                    profilesDir.getAbsolutePath(), "valvalia-ui", pluginRoot.getAbsolutePath()}, env);
            DshLog.i(TAG, "valvalia-ui 注册完成：\n" + out);
            // node_modules/valvalia-ui 符号链接到插件目录，链接目标不对时重建。
            File nodeModulesDir = new File(profilesDir, "node_modules");
            if (!nodeModulesDir.isDirectory() && !nodeModulesDir.mkdirs()) {
                throw new IOException("无法创建 " + nodeModulesDir);
            }
            File link = new File(nodeModulesDir, "valvalia-ui");
            java.nio.file.Path target = pluginRoot.getAbsoluteFile().toPath();
            try {
                // A symlink with a different target is replaced and a missing one is created. A
                // regular file or directory already at that path is left untouched.
                if (java.nio.file.Files.isSymbolicLink(link.toPath())) {
                    if (!java.nio.file.Files.readSymbolicLink(link.toPath()).equals(target)) {
                        java.nio.file.Files.delete(link.toPath());
                        java.nio.file.Files.createSymbolicLink(link.toPath(), target);
                        DshLog.i(TAG, "valvalia-ui 链接已更新 → " + target);
                    }
                } else if (!link.exists()) {
                    java.nio.file.Files.createSymbolicLink(link.toPath(), target);
                    DshLog.i(TAG, "valvalia-ui 链接已建立 → " + target);
                }
            } catch (Throwable t) {
                DshLog.w(TAG, "创建 valvalia-ui 链接失败: " + t);
            }
        } catch (Throwable t) {
            DshLog.e(TAG, "界面插件安装失败（继续用内置界面）: " + t);
        }
    }

    /** 在 node 所在目录下跑一条命令，返回 stdout+stderr（读到约 6000 字符为止）。 */
    private static String run(File node, String[] cmd, Map<String, String> env) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The child runs with node's own directory as its working directory. The supplied env
        // entries override any inherited variables with the same names.
        pb.directory(node.getParentFile());
        pb.redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        try {
            // Closing stdin right away means the script reads end-of-file instead of waiting for
            // input.
            p.getOutputStream().close();
        } catch (IOException ignored) {}
        StringBuilder sb = new StringBuilder();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[4096];
            int r;
            while ((r = in.read(buf)) >= 0) {
                sb.append(new String(buf, 0, r, "UTF-8"));
                // Reading stops once more than 6000 characters are collected. For example, two
                // full 4096-byte ASCII reads give 8192 characters and end the loop.
                if (sb.length() > 6000) break;
            }
        }
        try {
            // A failed registration is an install failure, which ensure() logs, not a completed one.
            int rc = p.waitFor();
            if (rc != 0) throw new IOException("退出码 " + rc + "：\n" + sb);
        } catch (InterruptedException e) {
            // After an interrupt, the flag is restored and the collected output is returned
            // without checking an exit code.
            Thread.currentThread().interrupt();
        }
        return sb.toString();
    }

    /**
     * The destination file is overwritten on each call.
     */
    private static void copyAsset(AssetManager assets, String name, File dest) throws IOException {
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建 " + dir);
        }
        try (InputStream in = assets.open(name);
             java.io.OutputStream out = new java.io.FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        }
    }

    /**
     * Returns 64 lowercase hex characters, or null on any failure, including a missing asset.
     */
    private static String assetDigest(AssetManager assets, String name) {
        try (InputStream in = assets.open(name)) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) >= 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits. A Byte is formatted as unsigned, so the value -1
            // becomes "ff".
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "digest failed: " + e);
            return null;
        }
    }

    /**
     * Returns at most the first 4096 bytes decoded as UTF-8. A null file, a missing file or an I/O
     * error yields "".
     */
    static String readText(File f) {
        if (f == null || !f.isFile()) return "";
        try (InputStream in = new java.io.FileInputStream(f)) {
            int cap = (int) Math.min(f.length(), 4096L);
            byte[] buf = new byte[cap];
            int got = 0;
            while (got < cap) {
                int n = in.read(buf, got, cap - got);
                if (n < 0) break;
                got += n;
            }
            return new String(buf, 0, got, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Replaces any existing content with the UTF-8 bytes of text.
     */
    static void writeText(File f, String text) throws IOException {
        File dir = f.getParentFile();
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Children are removed before their parent, because File.delete removes only empty
     * directories.
     */
    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
