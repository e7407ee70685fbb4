// Stand-in for the PictureSelector library (not served): entry point of the media picker.
package com.luck.picture.lib;

import android.app.Activity;
import androidx.fragment.app.Fragment;

public final class PictureSelector {
    final Activity activity;
    final Fragment fragment;

    private PictureSelector(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static PictureSelector create(Activity activity) { return new PictureSelector(activity, null); }

    public static PictureSelector create(Fragment fragment) { return new PictureSelector(null, fragment); }

    /** The camera: stands in with the same chooser as the gallery. */
    public e0 f(int kind) { return new e0(this, kind); }

    /** The gallery of the given kind (config.a). */
    public e0 g(int kind) { return new e0(this, kind); }

    Activity host() { return activity != null ? activity : fragment.requireActivity(); }
}
