/*
 * Builds a real ustar archive with the system tar command and extracts it with Tar.extract. It
 * checks a long path split into prefix and name, a plain file, an empty folder, and an entry that
 * climbs out of the target. The write and read helpers are UTF-8 file utilities that UpdateTest
 * also uses.
 */
package com.valvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TarTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsFilesAndFoldersOfARealTarAndSkipsAnEntryClimbingOut() throws Exception {
        File src = tmp.newFolder("src");
        // Over 100 characters: tar splits the path into the ustar prefix and name fields.
        String deep = "d/" + "x".repeat(60) + "/" + "y".repeat(60);
        write(new File(src, deep + "/deep.txt"), "deep");
        write(new File(src, "top.txt"), "top");
        new File(src, "empty").mkdirs();
        // evil.txt sits in the temp root next to src, so "../evil.txt" run from src reaches it,
        // and -P keeps the leading "../" in the entry name.
        write(new File(tmp.getRoot(), "evil.txt"), "evil");
        File tar = new File(tmp.getRoot(), "t.tar");
        Process p = new ProcessBuilder("tar", "--format=ustar", "-P", "-cf", tar.getPath(),
                "-C", src.getPath(), "../evil.txt", "d", "top.txt", "empty").inheritIO().start();
        assertEquals(0, p.waitFor());

        // out sits inside folder x, so an entry climbing one level would land at x/evil.txt.
        File out = new File(tmp.newFolder("x"), "out");
        try (InputStream in = new FileInputStream(tar)) {
            Tar.extract(in, out);
        }

        assertEquals("deep", read(new File(out, deep + "/deep.txt")));
        assertEquals("top", read(new File(out, "top.txt")));
        assertTrue(new File(out, "empty").isDirectory());
        assertFalse(new File(out.getParentFile(), "evil.txt").exists());
    }

    static void write(File f, String text) throws Exception {
        // Parent folders are created first, and an existing file is overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
