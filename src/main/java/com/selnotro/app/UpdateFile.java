/*
 * Downloads an update into a file while checking it against the expected size and SHA-256 from an
 * `UpdateRelease`, and rechecks a file already on disk. `copy` deletes the target whenever it
 * fails, so only a fully verified file is left behind.
 */
package com.selnotro.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class UpdateFile {
    /**
     * An `IOException` thrown from `bytes` aborts the copy, and the partial file is deleted.
     */
    interface Progress { void bytes(long total) throws IOException; }

    static void copy(InputStream input, File target, UpdateRelease release, Progress progress)
            throws Exception {
        boolean complete = false;
        try (FileOutputStream out = new FileOutputStream(target)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            long total = 0;
            for (int read; (read = input.read(buffer)) != -1;) {
                total += read;
                // The size is checked before writing, so the file never grows past the expected
                // size.
                if (total > release.size) throw new IOException("Update download is larger than expected");
                progress.bytes(total);
                out.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
            // A short download fails here as well as a wrong hash.
            if (total != release.size || !hex(digest.digest()).equals(release.sha256))
                throw new IOException("Update checksum mismatch");
            // The data is forced to storage before the file counts as complete.
            out.getFD().sync();
            complete = true;
        } finally {
            if (!complete) target.delete();
        }
    }

    static boolean matches(File file, UpdateRelease release) throws Exception {
        // The cheap length check comes first, so a file of the wrong size is never hashed.
        if (!file.isFile() || file.length() != release.size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        return hex(digest.digest()).equals(release.sha256);
    }

    private static String hex(byte[] hash) {
        StringBuilder result = new StringBuilder();
        // `value & 255` maps a signed byte to 0–255, so -1 becomes "ff". The output is lowercase,
        // matching the release's hash format.
        for (byte value : hash) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }
}
