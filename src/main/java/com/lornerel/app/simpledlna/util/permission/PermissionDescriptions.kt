/*
 * Turns permission names into short labels for prompts. Location, storage, camera and microphone
 * permissions get fixed labels, with several names sharing one. Any other permission uses the
 * system's label, or its last name segment.
 */
package com.lornerel.app.simpledlna.util.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object PermissionDescriptions {
    /** Readable names of the permissions, distinct, joined with "、"; e.g. "位置、存储". */
    fun describe(context: Context, permissions: List<String>): String =
        permissions.map { name(context, it) }.distinct().joinToString("、")

    private fun name(context: Context, permission: String): String = when (permission) {
        // Fine and coarse location share one label, so describe lists it only once when both are
        // asked.
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> "位置"
        Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO -> "存储"
        Manifest.permission.CAMERA -> "相机"
        Manifest.permission.RECORD_AUDIO -> "麦克风"
        else -> try {
            // Permissions outside the fixed groups take the label the package manager reports.
            context.packageManager.getPermissionInfo(permission, 0).loadLabel(context.packageManager).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            // A permission the system does not know falls back to the text after its last dot,
            // e.g. a.b.FOO gives FOO.
            permission.substringAfterLast('.')
        }
    }
}
