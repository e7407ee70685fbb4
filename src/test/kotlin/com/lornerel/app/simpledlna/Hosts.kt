package com.lornerel.app.simpledlna

import android.os.Looper
import com.lornerel.standin.backend.BackendServer
import com.lornerel.standin.renderer.DlnaRenderer
import org.robolectric.Shadows.shadowOf

/** The backend and two DLNA renderer stand-ins on this machine, with the settings pointed at them. */
object Hosts {
    lateinit var backend: BackendServer
    lateinit var tv: DlnaRenderer
    lateinit var box: DlnaRenderer
    lateinit var ssdp: DlnaRenderer.Ssdp

    /** Call from @BeforeClass: App reads the settings when Robolectric creates it. */
    @JvmStatic
    fun start() {
        if (::backend.isInitialized) return
        backend = BackendServer.start(0)
        tv = DlnaRenderer("客厅电视")
        box = DlnaRenderer("卧室盒子")
        ssdp = DlnaRenderer.Ssdp(0, tv, box)
        System.setProperty("simpledlna.api.baseUrl", backend.baseUrl)
        System.setProperty("screening.ssdp.address", ssdp.address())
    }

    /** Runs the main looper until [done] holds (background threads post answers to it). */
    fun idleUntil(timeoutMs: Long = 8000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
