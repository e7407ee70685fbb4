/*
 * Hands out the style resource used for the picker, from a class that cannot be instantiated.
 */
package com.lornerel.app.simpledlna.util;

import com.lornerel.app.simpledlna.R;

public final class PickerStyleUtils {
    private PickerStyleUtils() {
    }

    /** The picker's theme. */
    public static int getStyle() {
        return R.style.PickerStyle;
    }
}
