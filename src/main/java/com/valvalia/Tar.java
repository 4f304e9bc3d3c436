package com.valvalia;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** 最简 ustar 读取：只解普通文件与目录；解析到 dir 之外的条目跳过。 */
final class Tar {

    private Tar() {}

    static void extract(InputStream in, File dir) throws IOException {
        // Same path check as DshService.unzipAsset: the entry's canonical path must start with the
        // canonical dir plus a separator.
        String root = dir.getCanonicalPath() + File.separator;
        byte[] header = new byte[512];
        byte[] buf = new byte[8192];
        while (readBlock(in, header)) {
            String name = field(header, 0, 100);
            // An all-zero block marks the end of the archive.
            if (name.isEmpty()) break;
            // POSIX ustar (magic "ustar" and NUL) keeps the start of a long path in a prefix field.
            String prefix = field(header, 257, 6).equals("ustar") ? field(header, 345, 155) : "";
            if (!prefix.isEmpty()) name = prefix + "/" + name;
            String octal = field(header, 124, 12).trim();
            long size = octal.isEmpty() ? 0L : Long.parseLong(octal, 8);
            byte type = header[156];
            long rest = size;
            File out = new File(dir, name);
            boolean inside = out.getCanonicalPath().startsWith(root);
            if (inside && type == '5') {
                out.mkdirs();
            } else if (inside && (type == '0' || type == 0)) {
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(in, os, size, buf);
                }
                rest = 0;
            }
            // Skipped entries and the padding to the next 512-byte block are read and dropped.
            copy(in, null, rest + (512 - size % 512) % 512, buf);
        }
    }

    /** Reads one 512-byte block; false at a clean end of stream. */
    private static boolean readBlock(InputStream in, byte[] block) throws IOException {
        int got = 0;
        while (got < block.length) {
            int n = in.read(block, got, block.length - got);
            if (n < 0) {
                if (got == 0) return false;
                throw new EOFException("tar 头不完整");
            }
            got += n;
        }
        return true;
    }

    /** Copies n bytes to out, or drops them when out is null. */
    private static void copy(InputStream in, OutputStream out, long n, byte[] buf) throws IOException {
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) throw new EOFException("tar 条目不完整");
            if (out != null) out.write(buf, 0, r);
            n -= r;
        }
    }

    /** A NUL-terminated text field of the header. */
    private static String field(byte[] header, int off, int len) {
        int end = off;
        while (end < off + len && header[end] != 0) end++;
        return new String(header, off, end - off, StandardCharsets.UTF_8);
    }
}
