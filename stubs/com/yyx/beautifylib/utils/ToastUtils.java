// Stand-in for the beautify library's toast helper (not served).
package com.yyx.beautifylib.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void toast(Context context, String message) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show(); }
}
