/*
 * Exercises the runtime-permission flow of the home screen and the drawing screen by answering the
 * platform's permission request by hand. A click starts the request activity; answer() reads the
 * requested names from that intent, grants the chosen ones in the shadow application and feeds
 * back a result whose codes match. The explanation and denial dialogs are then checked, and a
 * launch of the settings screen is looked for among the started activities. The rationale flag on
 * the shadow package manager picks which denial branch the screen takes.
 */
package com.lornerel.app.simpledlna

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.lornerel.app.simpledlna.activity.*
import com.lornerel.app.simpledlna.util.permission.PermissionExplanationDialog
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    companion object {
        @BeforeClass @JvmStatic fun hosts() = Hosts.start()
        /**
         * Prefix of the platform's permission-request extras; adding NAMES or RESULTS gives the
         * keys of the request intent and of its reply.
         */
        const val X = "android.content.pm.extra.REQUEST_PERMISSIONS_"
    }

    /**
     * The screening manager is a process-wide instance, so releasing it keeps one test's
     * connection from carrying into the next.
     */
    @org.junit.After fun release() = com.lornerel.lib.screening.ScreeningManager.getInstance().release()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only MANAGE_EXTERNAL_STORAGE is set, which is the permission the drawing screen's save asks
     * for in these tests.
     */
    private fun rationale(v: Boolean) = shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(MANAGE_EXTERNAL_STORAGE, v)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers the pending system request: [grant] holds for the permissions granted. */
    private fun answer(act: Activity, grant: (String) -> Boolean) {
        // Idling first lets the click's request reach the started-activity queue. For names [A, B]
        // and a grant of A only, A is granted in the shadow app and the reply carries results [0,
        // -1], matching PERMISSION_GRANTED and PERMISSION_DENIED.
        idle()
        val req = shadowOf(act).nextStartedActivityForResult.intent
        val names = req.getStringArrayExtra(X + "NAMES")!!
        names.filter(grant).forEach { shadowOf(app).grantPermissions(it) }
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, Intent().putExtra(X + "NAMES", names)
            .putExtra(X + "RESULTS", names.map { if (grant(it)) 0 else -1 }.toIntArray()))
        // Idles again so the activity's result callback and any dialogs it opens run before the
        // caller asserts.
        idle()
    }

    /**
     * Returns the last explanation dialog ever shown, even if it has since closed, so callers can
     * check that it was dismissed.
     */
    private fun explanation() = ShadowDialog.getShownDialogs().last { it is PermissionExplanationDialog }
    private fun settingsOpened(a: Activity) =
        generateSequence { shadowOf(a).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }

    @Test
    fun homeExplainsLocationAndConnectsOnceGranted() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val panel = main.findViewById<View>(R.id.cl_ly)
        main.findViewById<View>(R.id.qib_ljty).performClick()
        val ex = explanation()
        // Both the title and the reason text of the location explanation must be present.
        assertTrue(ex.isShowing && ex.views("位置权限说明").isNotEmpty() && ex.views("用于搜索本地设备并连接投屏").isNotEmpty())
        answer(main) { false }
        val denied = ShadowDialog.getLatestDialog()
        denied.press("去设置")
        assertTrue(settingsOpened(main))
        assertFalse(ex.isShowing || denied.isShowing)
        // The panel stays hidden while location is refused.
        assertFalse(panel.isShown)

        main.findViewById<View>(R.id.qib_ljty).performClick()
        answer(main) { true }
        assertFalse(explanation().isShowing)
        // After a grant the explanation closes and the panel appears only once the connection work
        // posts back, hence the polling wait.
        assertTrue(Hosts.idleUntil { panel.isShown })
    }

    @Test
    fun activityDenialBranchesGrantSavesAndGrantedRunsAtOnce() {
        val pan = Robolectric.buildActivity(PanActivity::class.java).setup().get()
        val save = pan.findViewById<View>(R.id.topbar_right_save)
        rationale(true)
        save.performClick()
        answer(pan) { false }
        // With the rationale flag on, a refusal leaves no dialog open at all.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        rationale(false)
        save.performClick()
        answer(pan) { false }
        val ex = explanation()
        var denied = ShadowDialog.getLatestDialog()
        // With the rationale flag off, a refusal keeps the explanation open and adds the
        // storage-denied dialog above it.
        assertTrue(ex.isShowing && denied.isShowing && denied.views("存储权限被拒绝").isNotEmpty())
        denied.press("否")
        assertFalse(ex.isShowing || denied.isShowing || settingsOpened(pan))
        save.performClick()
        answer(pan) { false }
        denied = ShadowDialog.getLatestDialog()
        denied.press("去设置")
        assertTrue(settingsOpened(pan))
        assertFalse(explanation().isShowing || denied.isShowing)
        // No save toast may appear while the permission is refused.
        assertNull(ShadowToast.getTextOfLatestToast())

        save.performClick()
        answer(pan) { true }
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        val ex2 = explanation()
        save.performClick()
        idle()
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast())
        // When the permission is already held, saving runs straight away and no new explanation
        // dialog is shown.
        assertSame(ex2, explanation())
    }
}
