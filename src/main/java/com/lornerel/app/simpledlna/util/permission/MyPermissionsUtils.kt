/*
 * Shows explanation and denial dialogs around a call chain on f0 that is given a list of
 * permission names, and reports success through PermissionCallback. Both request methods turn the
 * names into readable text with PermissionDescriptions. If f0.f returns false, they open an
 * explanation dialog. They then register callbacks on the object that f0.n returns. Each callback
 * either opens the denial dialog, at most once per request, or closes the explanation dialog. The
 * only state shared across requests is permissionDialog, because it lives in a singleton object.
 */
package com.lornerel.app.simpledlna.util.permission

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import b.e.a.f0
import b.e.a.f_2
import b.e.a.i
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

object MyPermissionsUtils {
    interface PermissionCallback {
        // Called once every asked permission is granted: each caller goes on with its action here.
        fun onPermissionGranted()
    }

    /**
     * Lives in the singleton, so a new request's explanation dialog replaces any earlier one,
     * whichever screen opened it.
     */
    private var permissionDialog: PermissionExplanationDialog? = null

    /**
     * Dismisses only when the dialog is showing, but always clears the field, so repeated calls
     * are harmless no-ops.
     */
    private fun hideDialog() {
        if (permissionDialog?.isShowing == true) {
            permissionDialog?.dismiss()
        }
        permissionDialog = null
    }

    private fun showDeniedActivityDialog(activity: Activity, permissionDesc: String, permissions: List<String>) {
        buildDeniedDialog(activity, permissionDesc) {
            println("showDeniedPermissionDialog activity")
            f0.j(activity, permissions)
        }
    }

    private fun showDeniedFragmentDialog(fragment: Fragment, permissionDesc: String, permissions: List<String>) {
        // A fragment without a context gets no dialog, and f0.l is never reached.
        val context = fragment.context ?: return
        buildDeniedDialog(context, permissionDesc) {
            println("showDeniedPermissionDialog fragment")
            f0.l(fragment, permissions)
        }
    }

    /**
     * Both actions close the tracked explanation dialog and then this dialog. Only the second
     * action runs onConfirm, after both are dismissed. Back presses and outside touches are
     * disabled, so one of the two actions must be chosen.
     */
    private fun buildDeniedDialog(context: Context, permissionDesc: String, onConfirm: () -> Unit) {
        QMUIDialog.MessageDialogBuilder(context)
            .setMessage("${permissionDesc}权限被拒绝，功能无法正常使用，是否去授权？")
            .addAction("否") { dialog, _ ->
                hideDialog()
                dialog.dismiss()
            }
            .addAction("去设置") { dialog, _ ->
                hideDialog()
                dialog.dismiss()
                onConfirm()
            }
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .show()
    }

    // Replaces any explanation dialog that is still open.
    private fun showExplanationDialog(context: Context?, title: String, message: String) {
        // A null context returns without touching a dialog that is already open.
        context ?: return
        hideDialog()
        permissionDialog = PermissionExplanationDialog(context).apply {
            setTitle(title)
            setMessage(message)
        }
        permissionDialog?.show()
    }

    fun requestPermissionsInActivity(activity: Activity, permissionObjective: String, callback: PermissionCallback?, vararg permissions: String) {
        // Built from every requested name. It is reused by callbacks a and b, while d builds its
        // own text from deniedPermissions.
        val permissionDesc = PermissionDescriptions.describe(activity, permissions.asList())
        // When f0.f returns true, no explanation dialog opens and permissionDialog keeps its
        // previous value.
        if (!f0.f(activity, arrayOf(*permissions))) {
            showExplanationDialog(activity, "${permissionDesc}权限说明", permissionObjective)
        }
        // The denied dialog is shown at most once per request.
        var alertDialogShowed = false
        f0.n(activity).apply {
            h(arrayOf(*permissions))
            b(object : f_2 {
                override fun d(activity: Activity, allPermissions: MutableList<String>, deniedPermissions: MutableList<String>, beforeRequest: Boolean, scope: i) {
                    // For example, a first d call with beforeRequest true shows the dialog for its
                    // deniedPermissions and sets the flag. A later d call, or one with
                    // beforeRequest false, only calls hideDialog.
                    if (beforeRequest && !alertDialogShowed) {
                        val permissionDesc = PermissionDescriptions.describe(activity, deniedPermissions)
                        showDeniedActivityDialog(activity, permissionDesc, deniedPermissions)
                        alertDialogShowed = true
                    } else {
                        hideDialog()
                    }
                }
            })
            i(object : i {
                override fun a(permissionList: MutableList<String>, never: Boolean) {
                    // With never false, or once the flag is set, this only closes the explanation
                    // dialog.
                    if (!alertDialogShowed && never) {
                        showDeniedActivityDialog(activity, permissionDesc, permissionList)
                        alertDialogShowed = true
                    } else {
                        hideDialog()
                    }
                }

                override fun b(permissionList: MutableList<String>, allGranted: Boolean) {
                    // With allGranted, no denied dialog is shown. A null callback means
                    // nothing else happens.
                    if (allGranted) {
                        hideDialog()
                        callback?.onPermissionGranted()
                    } else {
                        // For example, if a already showed the denial dialog, a later b with
                        // allGranted false just calls hideDialog.
                        if (!alertDialogShowed) {
                            showDeniedActivityDialog(activity, permissionDesc, permissionList)
                            alertDialogShowed = true
                        } else {
                            hideDialog()
                        }
                    }
                }
            })
        }
    }

    fun requestPermissionsInFragment(fragment: Fragment, permissionObjective: String, callback: PermissionCallback?, vararg permissions: String) {
        // Returns before any dialog or f0 call, so the callback is never invoked.
        val context = fragment.context ?: return
        val permissionDesc = PermissionDescriptions.describe(context, permissions.asList())
        if (!f0.f(context, arrayOf(*permissions))) {
            showExplanationDialog(context, "${permissionDesc}权限说明", permissionObjective)
        }
        // The denied dialog is shown at most once per request.
        var alertDialogShowed = false
        // Same flow as the activity version, except f0.n gets the fragment's context and denial
        // dialogs go through showDeniedFragmentDialog, which calls f0.l with the fragment.
        f0.n(context).apply {
            h(arrayOf(*permissions))
            b(object : f_2 {
                // The activity argument is used only for the description text; the dialog itself
                // is built from the fragment's context.
                override fun d(activity: Activity, allPermissions: MutableList<String>, deniedPermissions: MutableList<String>, beforeRequest: Boolean, scope: i) {
                    if (beforeRequest && !alertDialogShowed) {
                        val permissionDesc = PermissionDescriptions.describe(activity, deniedPermissions)
                        showDeniedFragmentDialog(fragment, permissionDesc, deniedPermissions)
                        alertDialogShowed = true
                    } else {
                        hideDialog()
                    }
                }
            })
            i(object : i {
                override fun a(permissionList: MutableList<String>, never: Boolean) {
                    if (!alertDialogShowed && never) {
                        showDeniedFragmentDialog(fragment, permissionDesc, permissionList)
                        alertDialogShowed = true
                    } else {
                        hideDialog()
                    }
                }

                override fun b(permissionList: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        hideDialog()
                        callback?.onPermissionGranted()
                    } else {
                        if (!alertDialogShowed) {
                            showDeniedFragmentDialog(fragment, permissionDesc, permissionList)
                            alertDialogShowed = true
                        } else {
                            hideDialog()
                        }
                    }
                }
            })
        }
    }
}
