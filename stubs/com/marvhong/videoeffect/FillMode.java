// Stand-in for the videoeffect library's fill mode (the library is not served).
package com.marvhong.videoeffect;

public enum FillMode {
    /** The whole picture fits in the output frame. */
    PRESERVE_ASPECT_FIT
}
