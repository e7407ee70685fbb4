/*
 * Builds MediaModel lists for a folder or for the device's shared pictures on a new background
 * thread per call, then posts the finished list to the main thread. Folder lists take the folder's
 * direct files, newest modification first, optionally with duration and size read per file. The
 * shared-picture list merges media store rows with a recursive scan of the public Pictures folder,
 * skipping paths already seen. Separate helpers register a file with the media store or remove its
 * entry.
 */
package com.lornerel.app.simpledlna.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.lornerel.app.simpledlna.entity.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Lists are built off the main thread and answered on it, newest file first. */
public final class MediaUtils {
    public interface MediaLoadCallback {
        void onLoaded(ArrayList<MediaModel> list);
    }

    /**
     * Shared by every loader, so callbacks always run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Larger lastModified first: a file changed at time 200 sorts before one changed at 100.
     */
    private static final Comparator<File> NEWEST_FIRST = (a, b) -> Long.compare(b.lastModified(), a.lastModified());
    /**
     * Lower-case extensions; collectImages lower-cases each file's extension before the lookup.
     */
    private static final List<String> IMAGE_EXT = Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic");

    private MediaUtils() {
    }

    public static void loadVideos(Context context, String dir, MediaLoadCallback callback) {
        loadMedia(context, dir, true, callback);
    }

    public static void loadAudio(Context context, String dir, MediaLoadCallback callback) {
        loadMedia(context, dir, true, callback);
    }

    /** Every file in dir; withMetadata reads duration, width and height (video/audio). */
    public static void loadMedia(Context context, String dir, boolean withMetadata, MediaLoadCallback callback) {
        // Each call starts its own thread, so concurrent calls run in parallel and may answer in
        // any order.
        new Thread(() -> {
            ArrayList<MediaModel> list = new ArrayList<>();
            // A missing or unreadable dir gives an empty list.
            for (File file : sortedFiles(new File(dir))) {
                MediaModel model = model(file);
                if (withMetadata) readMetadata(model);
                list.add(model);
            }
            // The list is handed over only once it is complete, one callback per load.
            MAIN.post(() -> callback.onLoaded(list));
        }).start();
    }

    /** The device's shared pictures: the media store, then the public Pictures folder. */
    public static void loadLocalImages(Context context, MediaLoadCallback callback) {
        new Thread(() -> {
            ArrayList<MediaModel> list = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Rows come newest first by modification date; the cursor closes when the block ends.
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
                // A null cursor skips straight to the folder scan.
                while (cursor != null && cursor.moveToNext()) {
                    File file = new File(cursor.getString(0));
                    // Rows whose files no longer exist are dropped, and seen keeps the same path
                    // from appearing twice.
                    if (file.isFile() && seen.add(file.getAbsolutePath())) list.add(model(file));
                }
            }
            List<File> files = new ArrayList<>();
            collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
            // Folder files are sorted newest first and appended after all media store rows, so the
            // final list is not in one single date order.
            files.sort(NEWEST_FIRST);
            for (File file : files) {
                if (seen.add(file.getAbsolutePath())) list.add(model(file));
            }
            MAIN.post(() -> callback.onLoaded(list));
        }).start();
    }

    /** Adds the file to the media store. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** Removes the file's media store entry; a file the store does not hold has none to remove. */
    public static void deleteFromMediaStore(Context context, String path) {
        try {
            // Matches on the file's absolute path in the DATA column of the external files table.
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (SecurityException e) {
            // A refused delete is logged and ignored, so callers can go on to remove the file
            // itself.
            Log.w("MediaUtils", "no media store entry removed for " + path, e);
        }
    }

    /** Makes an exported video known to the media store. */
    public static void saveVideo(Context context, String path) {
        scanFile(context, path);
    }

    private static List<File> sortedFiles(File dir) {
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) {
            // Only regular files are kept; subfolders are not searched here, unlike in
            // collectImages.
            for (File f : all) if (f.isFile()) files.add(f);
        }
        files.sort(NEWEST_FIRST);
        return files;
    }

    private static void collectImages(File dir, List<File> out) {
        File[] all = dir.listFiles();
        if (all == null) return;
        for (File f : all) {
            if (f.isDirectory()) {
                collectImages(f, out);
            } else {
                String name = f.getName();
                // Takes the text after the last dot; a name without a dot becomes its whole name,
                // e.g. README gives readme, which is not in IMAGE_EXT.
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
                if (IMAGE_EXT.contains(ext)) out.add(f);
            }
        }
    }

    private static MediaModel model(File file) {
        MediaModel model = new MediaModel();
        model.setPath(file.getAbsolutePath());
        model.setName(file.getName());
        return model;
    }

    private static void readMetadata(MediaModel model) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A failure part-way keeps the values read so far and zeros for the rest, e.g. a parsed
        // duration with width 0.
        try {
            retriever.setDataSource(model.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (duration != null) model.setDuration(Long.parseLong(duration));
            if (width != null) model.setWidth(Integer.parseInt(width));
            if (height != null) model.setHeight(Integer.parseInt(height));
        } catch (RuntimeException e) {
            // unreadable files keep zeros
        } finally {
            try {
                // Release runs even after a failure; its own exception is swallowed.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
