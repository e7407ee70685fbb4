/*
 * Drives the app's first launch under Robolectric with native graphics and saves each screen as a
 * PNG under target/screens, printing the visible texts beside each file name. The test builds the
 * start activity from the launcher intent, waits for the privacy dialog, agrees, then builds
 * whatever activity the start screen asked for and captures it with any dialogs still showing. If
 * the app context has queued one more activity, that one is built too and its latest dialog is
 * saved.
 */
package com.lornerel.app.simpledlna

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lornerel.app.simpledlna.activity.StartActivity
import com.lornerel.app.simpledlna.view.PrivacyDialog
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The README's start (`mvn test -Pstart`): launches the app as the launcher would, agrees, shows the main screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartRun {
    companion object {
        @BeforeClass @JvmStatic fun hosts() = Hosts.start()
    }

    /**
     * Collects the non-blank texts of shown TextViews, depth first in child order; a view that is
     * not shown drops its whole subtree, so a hidden panel contributes nothing.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screen(name: String, root: View) {
        // The root must already be laid out, because createBitmap throws on a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // mkdirs creates target/screens on first use; parentFile is non-null because the path has
        // a directory part.
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path}): " + texts(root).joinToString(" | "))
    }

    private fun screen(name: String, activity: Activity) = screen(name, activity.window.decorView)
    private fun screen(name: String, dialog: Dialog) = screen(name, dialog.window!!.decorView)

    @Test
    fun start() {
        val start = Robolectric.buildActivity(StartActivity::class.java, StartTest.launcher).setup().get()
        Hosts.idleUntil { ShadowDialog.getLatestDialog() is PrivacyDialog }
        val privacy = ShadowDialog.getLatestDialog()
        screen("1-start", start)
        screen("2-privacy", privacy)
        privacy.findViewById<View>(R.id.btn_privacy_agree).performClick()
        val next = shadowOf(start).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
            .setup().get()
        // The condition is never true, so this wait can only end at its 3000 limit, which gives
        // the main screen's startup work time to run.
        Hosts.idleUntil(3000) { false }
        screen("3-main", main)
        // Only dialogs still showing are captured, numbered in the order getShownDialogs lists
        // them.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEachIndexed { i, d -> screen("4-main-dialog-$i", d) }
        // the update check opens its own screen when the backend holds a newer version
        shadowOf(App.getContext()).nextStartedActivity?.let { update ->
            Robolectric.buildActivity(Class.forName(update.component!!.className).asSubclass(Activity::class.java), update).setup()
            Hosts.idleUntil(1000) { false }
            screen("5-update", ShadowDialog.getLatestDialog())
        }
    }
}
