// Stand-in for the PictureSelector library (not served): the media kinds.
package com.luck.picture.lib.config;

public final class a {
    public static final int IMAGE = 1, VIDEO = 2, AUDIO = 3;

    public static int w() { return IMAGE; }

    public static int y() { return VIDEO; }

    public static int t() { return AUDIO; }
}
