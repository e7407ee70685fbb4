// Stand-in for the PictureSelector library (not served): the selection model. Its chooser lists
// the device's shared files of the asked kind (media store rows plus the public folders) in a
// plain AlertDialog; a tap answers that one file, cancel answers onCancel().
package com.luck.picture.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import com.luck.picture.lib.config.a;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.l0.m;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lists the asked kind's files, newest first, in a plain dialog of names: media store rows plus
 * the public Pictures, DCIM, Movies or Music folders. Each tap answers exactly one file.
 * PictureSelector's own picker is instead a full-screen grid activity that can answer several
 * items at once.
 */
public class e0 {
    private static final List<String> IMAGE_EXT = Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp");
    private static final List<String> VIDEO_EXT = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi");
    private static final List<String> AUDIO_EXT = Arrays.asList("mp3", "wav", "m4a", "aac", "ogg", "flac", "amr");

    private final PictureSelector selector;
    private final int kind;
    private int themeResId;

    e0(PictureSelector selector, int kind) {
        this.selector = selector;
        this.kind = kind;
    }

    /** Max count; the chooser answers one file per tap, which meets any max of 1 or more. */
    public e0 d(int maxCount) {
        return this;
    }

    /** Dialog theme of the chooser (0: the default). */
    public e0 b(int themeResId) {
        this.themeResId = themeResId;
        return this;
    }

    /** Shows the chooser; the result arrives on the main thread. */
    public void a(final m<LocalMedia> listener) {
        Activity activity = selector.host();
        final List<File> files = listFiles(activity);
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) names[i] = files.get(i).getName();
        String title = kind == a.VIDEO ? "选择视频" : kind == a.AUDIO ? "选择音频" : "选择图片";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeResId).setTitle(title)
                .setNegativeButton("取消", (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> listener.onCancel());
        if (names.length == 0) builder.setMessage("没有找到文件");
        else builder.setItems(names, (dialog, which) -> {
            dialog.dismiss();
            List<LocalMedia> result = new ArrayList<>();
            result.add(describe(files.get(which)));
            listener.a(result);
        });
        builder.show();
    }

    private List<File> listFiles(Activity activity) {
        Uri uri = kind == a.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : kind == a.AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Set<String> paths = new LinkedHashSet<>();
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (c != null && c.moveToNext()) if (c.getString(0) != null) paths.add(c.getString(0));
        } catch (RuntimeException ignored) {
            // no media store: the folders below still count
        }
        String[] dirs = kind == a.VIDEO ? new String[]{Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DCIM}
                : kind == a.AUDIO ? new String[]{Environment.DIRECTORY_MUSIC}
                : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM};
        for (String dir : dirs) walk(Environment.getExternalStoragePublicDirectory(dir), paths);
        List<File> files = new ArrayList<>();
        List<String> ext = kind == a.VIDEO ? VIDEO_EXT : kind == a.AUDIO ? AUDIO_EXT : IMAGE_EXT;
        for (String p : paths) {
            File f = new File(p);
            if (f.isFile() && ext.contains(extension(f))) files.add(f);
        }
        Collections.sort(files, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        return files;
    }

    private static void walk(File dir, Set<String> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) walk(f, out);
            else out.add(f.getAbsolutePath());
        }
    }

    private static String extension(File f) {
        String n = f.getName();
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private LocalMedia describe(File file) {
        // Answers the absolute file path, whereas PictureSelector can answer a content URI here on
        // Android 10 and later.
        LocalMedia media = new LocalMedia(file.getAbsolutePath());
        if (kind == a.IMAGE) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), o);
            media.setWidth(Math.max(o.outWidth, 0));
            media.setHeight(Math.max(o.outHeight, 0));
            return media;
        }
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file.getAbsolutePath());
            media.setDuration(parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            if (kind == a.VIDEO) {
                media.setWidth(parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                media.setHeight(parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            }
        } catch (RuntimeException ignored) {
            // unreadable metadata: the path alone is answered
        } finally {
            try { r.release(); } catch (Exception ignored) { }
        }
        return media;
    }

    private static int parse(String s) {
        try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
