package com.lornerel.app.simpledlna

import android.app.Application
import android.util.Log
import com.lornerel.lib.screening.bean.DeviceInfo
import io.reactivex.plugins.RxJavaPlugins
import rxhttp.wrapper.param.RxHttp
import java.io.File

class App : Application() {

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun getContext(): App = instance
    }

    /** The device last connected; TpActivity casts to it. */
    private var selectedDevice: DeviceInfo? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Errors no subscriber handles (a request without an error consumer) are logged, not thrown.
        RxJavaPlugins.setErrorHandler { Log.w("App", "unhandled Rx error", it) }
        // Backend base URL: system property first, else the settings resource.
        val baseUrl = System.getProperty("simpledlna.api.baseUrl")
        RxHttp.init(if (baseUrl.isNullOrEmpty()) getString(R.string.api_base_url) else baseUrl)
    }

    fun getSelectedDevice(): DeviceInfo? = selectedDevice

    fun setSelectedDevice(device: DeviceInfo?) {
        selectedDevice = device
    }

    /** App folders under the external files dir (internal when none), made on first use. */
    private fun dir(name: String): String {
        val dir = File(getExternalFilesDir(null) ?: filesDir, name)
        dir.mkdirs()
        return dir.absolutePath
    }

    fun getVideoDir(): String = dir("video")

    fun getAudioDir(): String = dir("audio")

    /** Pictures the picture list shows; saved pictures land here. */
    fun getMediaDir(): String = dir("media")

    /** Scratch images; ends with a separator so a file name can be appended. */
    fun getImageDir(): String = dir("image") + File.separator
}
