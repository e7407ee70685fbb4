// Stand-in for the camera SDK's photo helper (not served): decodes a picture file.
package com.muzhi.camerasdk.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PhotoUtils {
    /** The decoded picture, or null when the file cannot be decoded. */
    public static Bitmap getBitmap(String path) { return BitmapFactory.decodeFile(path); }
}
