package com.lornerel.app.simpledlna.util

import android.view.View

// stored as a view tag under a fixed key
var <T : View> T.lastClickTime: Long
    set(value) = setTag(1766613352, value)
    get() = getTag(1766613352) as? Long ?: 0
