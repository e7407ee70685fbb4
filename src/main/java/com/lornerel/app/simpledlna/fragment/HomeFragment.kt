/*
 * Runs the home screen that finds screening devices, connects to one and gates every media-casting
 * entry on that connection. Control flows from initData or a button through promptConnection to
 * connectDevice, whose onConnected callback runs startDiscovery; discovered devices fill
 * devicesAdapter, a tapped row becomes selectedDevice, and qib_lb connects it. The outcome comes
 * back through onConnectResult, which sets connected, the flag that each casting button checks
 * before it opens anything. The audio path is the only one split in two: its button records
 * selectedType and shows an ad, and onAdClosed then opens the picker.
 */
package com.lornerel.app.simpledlna.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager

import b.e.a.f0

import com.bytedance.sdk.openadsdk.R
import com.luck.picture.lib.config.a
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.l0.m
import com.lornerel.app.simpledlna.App
import com.lornerel.app.simpledlna.activity.AudioActivity
import com.lornerel.app.simpledlna.activity.EditvedioActivity
import com.lornerel.app.simpledlna.activity.PanActivity
import com.lornerel.app.simpledlna.activity.PiclistActivity
import com.lornerel.app.simpledlna.activity.PiclisttpActivity
import com.lornerel.app.simpledlna.activity.SelectpuzzleActivity
import com.lornerel.app.simpledlna.activity.TpActivity
import com.lornerel.app.simpledlna.activity.VediolistActivity
import com.lornerel.app.simpledlna.activity.WebActivity
import com.lornerel.app.simpledlna.ad.AdFragment
import com.lornerel.app.simpledlna.adapter.DevicesAdapter
import com.lornerel.app.simpledlna.entity.MediaModel
import com.lornerel.app.simpledlna.util.FileUtils
import com.lornerel.app.simpledlna.util.NetworkUtils
import com.lornerel.app.simpledlna.util.PickerStyleUtils
import com.lornerel.app.simpledlna.util.ScreenUtils
import com.lornerel.app.simpledlna.util.permission.MyPermissionsUtils
import com.lornerel.app.simpledlna.view.DividerItemDecoration
import com.lornerel.lib.screening.bean.DeviceInfo
import com.lornerel.lib.screening.ScreeningManager
import com.lornerel.lib.screening.DlnaManager
import com.lornerel.lib.screening.listener.DeviceConnectCallback
import com.lornerel.lib.screening.listener.DeviceListCallback
import com.lornerel.lib.screening.listener.DlnaConnectionListener

import kotlinx.android.synthetic.main.home_fragment.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * Implements DeviceConnectCallback itself, so startDiscovery can register the fragment with
 * dlnaManager and receive onConnecting and onConnectResult.
 */
@SuppressLint("SetTextI18n")
class HomeFragment : AdFragment(), DeviceConnectCallback {

    /**
     * Set true only at the end of startDiscovery. promptConnection uses it to choose between
     * asking for permissions and re-showing the panel, and onDestroy uses it to know
     * deviceListener has been assigned.
     */
    private var searchStarted: Boolean = false
    /**
     * Becomes true only in onConnectResult when the code is 100000. Until then every cast button falls through
     * to promptConnection.
     */
    private var connected: Boolean = false
    /**
     * Stays null until startDiscovery runs; each startDiscovery call replaces it with a new
     * instance.
     */
    private var dlnaManager: DlnaManager? = null
    /**
     * The row click handler indexes this list by adapter position, so it must hold the same items,
     * in the same order, that were last given to devicesAdapter.
     */
    private var devices = arrayListOf<DeviceInfo>()
    /**
     * Set to 1, 2 or 3 by the picture, video and audio buttons. Only the audio value is read, when
     * onAdClosed passes it as "curitemtype".
     */
    private var selectedType: Int = 0
    /**
     * Assigned in startDiscovery; reading it earlier throws UninitializedPropertyAccessException,
     * which is why onDestroy checks searchStarted first.
     */
    private lateinit var deviceListener: DeviceListCallback
    private val devicesAdapter = DevicesAdapter(arrayListOf())
    /**
     * Null until a row is tapped; qib_lb refuses to connect while it is null.
     */
    private var selectedDevice: DeviceInfo? = null

    /**
     * Needs the synthetic views of getLayoutId's layout to exist, since it wires every listener
     * and fills the device-model label.
     */
    override fun initView() {
        setupClickListeners()
        tv_jx.text = "本机：" + NetworkUtils.getDeviceModel()
        ScreeningManager.setDebug(false)
        rv.layoutManager = LinearLayoutManager(hostActivity, LinearLayoutManager.VERTICAL, false)
        rv.adapter = devicesAdapter
        rv.addItemDecoration(
            DividerItemDecoration(hostActivity, 0, ScreenUtils.dp2px(hostActivity, 7f),
                ContextCompat.getColor(appContext, R.color.white))
        )
        // remember the tapped device and mark it as checked
        devicesAdapter.setOnItemClickListener { _, _, position ->
            selectedDevice = devices[position]
            devicesAdapter.setCheckedPosition(position)
            devicesAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Requests both location permissions. connectDevice runs only from onPermissionGranted; this
     * class takes no action on denial.
     */
    private fun requestPermissionsThenConnect() {
        MyPermissionsUtils.requestPermissionsInFragment(this,
            "用于搜索本地设备并连接投屏",
            object : MyPermissionsUtils.PermissionCallback {
                override fun onPermissionGranted() {
                    connectDevice()
                }
            },
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Two cases: before any search has started it goes down the permission-and-connect path; once
     * searching, it only toasts and re-opens the device panel so a device can be chosen.
     */
    private fun promptConnection() {
        if (!searchStarted) {
            requestPermissionsThenConnect()
        } else {
            requireActivity().toast("请先连接设备")
            cl_ly.isVisible = true
        }
    }

    /**
     * Most buttons follow one pattern: while connected is false they call promptConnection,
     * otherwise they open their screen.
     */
    private fun setupClickListeners() {
        cl_ly.setOnClickListener {
            cl_ly.isVisible = false
        }
        iv_foot.setOnClickListener {}
        del.setOnClickListener { cl_ly.isVisible = false }
        // Starts a connection to the chosen device. The outcome is reported back through
        // onConnectResult, not here.
        qib_lb.setOnClickListener {
            if (selectedDevice == null) {
                showTip(rv, "未搜索到可连接的设备")
                return@setOnClickListener
            }
            selectedDevice?.run {
                // Non-null here because rows exist only after startDiscovery has assigned
                // dlnaManager.
                dlnaManager!!.connect(this)
            }
        }
        // Picture casting: records type 1, asks for storage permission, opens the picker and sends
        // the first chosen item's path to PiclisttpActivity as "picturePath".
        qib_tpic.setOnClickListener {
            if (!connected) {
                promptConnection()
            } else {
                selectedType = 1
                MyPermissionsUtils.requestPermissionsInFragment(this,
                    "用于获取本地相册照片进行投屏",
                    object : MyPermissionsUtils.PermissionCallback {
                        override fun onPermissionGranted() {
                            val selectionModel =
                                com.luck.picture.lib.PictureSelector.create(this@HomeFragment).g(
                                    a.w()
                                )
                            selectionModel.d(1)
                            selectionModel.b(
                                PickerStyleUtils.getStyle()
                            )
                            selectionModel.a(object : m<LocalMedia> {
                                override fun a(result: MutableList<LocalMedia>) {
                                    // Only the first selected item is used.
                                    val picturePath = FileUtils.getPath(result[0])
                                    requireActivity().startActivity<PiclisttpActivity>("picturePath" to picturePath)
                                }

                                override fun onCancel() {}
                            })
                        }
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE)

            }
        }
        // Video casting: copies path, duration, width and height of the first chosen item into a
        // MediaModel and opens EditvedioActivity with it and 0.
        qib_tvedio.setOnClickListener {
            if (!connected) {
                promptConnection()
            } else {
                selectedType = 2
                MyPermissionsUtils.requestPermissionsInFragment(this,
                    "用于获取本地视频进行投屏",
                    object : MyPermissionsUtils.PermissionCallback {
                        override fun onPermissionGranted() {
                            val selectionModel =
                                com.luck.picture.lib.PictureSelector.create(this@HomeFragment).g(
                                    a.y()
                                )
                            selectionModel.d(1)
                            selectionModel.b(PickerStyleUtils.getStyle())
                            selectionModel.a(object : m<LocalMedia> {
                                override fun a(result: MutableList<LocalMedia>) {
                                    val mediaModel = MediaModel().apply {
                                        path = FileUtils.getPath(result[0])
                                        result[0]?.let { duration = it.duration }
                                        result[0]?.let { width = it.width }
                                        result[0]?.let { height = it.height }
                                    }
                                    EditvedioActivity.start(hostActivity, 0, mediaModel)
                                }

                                override fun onCancel() {}
                            })
                        }
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            }
        }
        // Unlike the other buttons, it ignores connected and always goes to promptConnection.
        qib_ljty.setOnClickListener {
            promptConnection()
        }
        // selectedType must be set before showAd, because onAdClosed reads it once the ad is
        // dismissed.
        qib_taudio.setOnClickListener {
            if (!connected) {
                promptConnection()
            } else {
                selectedType = 3
                showAd()
            }
        }
        qib_pic.setOnClickListener {
            if (!connected) {
                promptConnection()
            } else {
                requireActivity().startActivity<PiclistActivity>()
            }
        }
        qib_vedio.setOnClickListener {
            if (!connected) {
                promptConnection()
            } else {
                requireActivity().startActivity<VediolistActivity>()
            }
        }
        qib_audio.setOnClickListener {
            if (!connected) {
                promptConnection()
            } else {
                requireActivity().startActivity<AudioActivity>()
            }
        }
        qib_pt.setOnClickListener {
            if (!connected) {
                promptConnection()
            } else {
                requireActivity().startActivity<SelectpuzzleActivity>()
            }
        }
        qib_pan.setOnClickListener {
            if (!connected) {
                promptConnection()
            } else {
                requireActivity().startActivity<PanActivity>()
            }
        }
        qib_wy.setOnClickListener {
            if (!connected) {
                promptConnection()
            } else {
                requireActivity().startActivity<WebActivity>()
            }
        }
    }

    /**
     * Connects at start only when hasRequiredPermissions returns true; otherwise connection waits
     * until a button reaches promptConnection, which asks for the location permissions.
     */
    override fun initData() {
        super.initData()
        if (hasRequiredPermissions()) {
            connectDevice()
        }
    }

    private fun hasRequiredPermissions(): Boolean =
        f0.e(hostActivity, Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Only starts the screening framework with the application context; discovery and the network
     * label wait for onConnected. onDisconnected does nothing, so connected keeps its value.
     */
    private fun connectDevice() {
        ScreeningManager.getInstance().setup(App.getContext(), object : DlnaConnectionListener {
            override fun onConnected() {
                Log.d("MainActivity.TAG", "DLNAManager ,onConnected")
                // Discovery starts only after onConnected. Before that, dlnaManager and
                // deviceListener are unset.
                startDiscovery()
                tv_wl.text = "网络：" + NetworkUtils.getNetworkName(hostActivity)
                // Shows the device panel so a device can be chosen. onConnectResult hides it again on success.
                cl_ly.isVisible = true
            }

            override fun onDisconnected() {
            }
        })
    }

    /**
     * Order matters: the manager must exist and have this fragment as its connect callback before
     * the list listener is added and the search begins, so no result arrives unhandled.
     */
    private fun startDiscovery() {
        dlnaManager = DlnaManager(appContext)
        dlnaManager!!.setDeviceListener(this)

        deviceListener = object : DeviceListCallback() {
            override fun onDeviceListChanged(deviceInfoList: List<DeviceInfo>) {
                // An empty list keeps the previous devices, and the adapter is reset with those.
                // The cast requires the callback to hand over an ArrayList; any other List type
                // throws ClassCastException.
                if (deviceInfoList.isNotEmpty()) {
                    devices = deviceInfoList as ArrayList<DeviceInfo>
                }
                devicesAdapter.setNewInstance(devices)
                devicesAdapter.notifyDataSetChanged()
            }
        }
        ScreeningManager.getInstance().addDeviceListener(deviceListener)
        ScreeningManager.getInstance().startSearch()
        searchStarted = true
    }

    /**
     * Removes the list listener only when searchStarted is true, since before that deviceListener
     * was never assigned.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (searchStarted) {
            ScreeningManager.getInstance().removeDeviceListener(deviceListener)
        }
    }

    override fun onConnecting(info: DeviceInfo?, code: Int, extra: Int) {
        requireActivity().toast("连接设备失败")
    }

    /**
     * Only code 100000 counts as success: the device is stored on App, the panel is hidden and
     * connected becomes true. For example, after code 100000 a tap on qib_pic opens
     * PiclistActivity; any other code changes nothing.
     */
    override fun onConnectResult(info: DeviceInfo?, code: Int) {
        if (code == 100000) {
            App.getContext().setSelectedDevice(info)
            requireActivity().toast("连接设备成功")
            cl_ly.isVisible = false
            connected = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId() = com.lornerel.app.simpledlna.R.layout.home_fragment
    /**
     * In this class showAd is called only from the audio button, so selectedType is 3 here. After
     * storage permission is granted, the first picked item's path goes to TpActivity as "path"
     * with "curitemtype".
     */
    override fun onAdClosed() {
        super.onAdClosed()
        MyPermissionsUtils.requestPermissionsInFragment(this,
            "用于获取本地音频进行投屏",
            object : MyPermissionsUtils.PermissionCallback {
                override fun onPermissionGranted() {
                    val selectionModel =
                        com.luck.picture.lib.PictureSelector.create(this@HomeFragment).g(
                            a.t()
                        )
                    selectionModel.d(1)
                    selectionModel.b(
                        PickerStyleUtils.getStyle()
                    )
                    selectionModel.a(object : m<LocalMedia> {
                        override fun a(result: MutableList<LocalMedia>) {
                            val path = FileUtils.getPath(result[0])
                            requireActivity().startActivity<TpActivity>("path" to path,
                                "curitemtype" to selectedType)
                        }

                        override fun onCancel() {}
                    })
                }
            },
            Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }
}
