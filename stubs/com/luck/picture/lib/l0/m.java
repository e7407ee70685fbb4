// Stand-in for the PictureSelector library (not served): the picker's result listener.
package com.luck.picture.lib.l0;

import java.util.List;

public interface m<T> {
    void a(List<T> result);

    void onCancel();
}
