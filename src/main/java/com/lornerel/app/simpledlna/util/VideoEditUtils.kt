package com.lornerel.app.simpledlna.util

import com.lornerel.app.simpledlna.R
import java.util.Locale

object VideoEditUtils {
    /** Milliseconds as "mm:ss" (minutes may pass 59), e.g. 75000 -> "01:15". */
    fun formatTime(ms: Number): String {
        val seconds = ms.toLong() / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /** Drawable ids of the video editor's stickers. */
    fun getStickerList(): List<Int> = listOf(
        R.drawable.sticker_01, R.drawable.sticker_02, R.drawable.sticker_03, R.drawable.sticker_04,
        R.drawable.sticker_05, R.drawable.sticker_06, R.drawable.sticker_07, R.drawable.sticker_08
    )
}
