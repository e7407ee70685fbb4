/*
 * File helpers: a picked item's path, deletion, a streaming copy, and a timestamp precise to the
 * second.
 */
package com.lornerel.app.simpledlna.util;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileUtils {
    private FileUtils() {
    }

    /** The file path of a picked item. */
    public static String getPath(LocalMedia media) {
        return media.getPath();
    }

    public static boolean deleteFile(String path) {
        // A null path returns false without touching the file system.
        return path != null && new File(path).delete();
    }

    /** Copies from to to; false when it fails. */
    public static boolean copyFile(String from, String to) {
        // Both streams close on every exit, including the failure path; a missing source or an
        // unwritable target returns false.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            // Copies in 64 KB chunks until read() reports the end of the stream.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Local time to the second, e.g. 20240131_235959. */
    public static String getTimeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
