/*
 * Drives a casting screen that reads the selected device and the media path and type from the
 * intent. Once the permission flow allows, it sets up ScreeningManager and creates a DlnaManager
 * that reports connection progress back to this activity. The play button connects on the first
 * tap and plays on later taps. A successful connect result records the device and passes media
 * info and the current volume to DlnaManager through startPlayback. Pause, stop and volume taps
 * act only while the connected flag is set, and onDestroy disconnects and unregisters the list
 * listener.
 */
package com.lornerel.app.simpledlna.activity

import android.Manifest
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.widget.Toast

import b.e.a.f0

import com.bumptech.glide.Glide
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.lornerel.app.simpledlna.App
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.ad.AdActivity
import com.lornerel.app.simpledlna.util.permission.MyPermissionsUtils
import com.lornerel.lib.screening.DlnaManager
import com.lornerel.lib.screening.ScreeningManager
import com.lornerel.lib.screening.bean.DeviceInfo
import com.lornerel.lib.screening.bean.MediaInfo
import com.lornerel.lib.screening.listener.ActionCallback
import com.lornerel.lib.screening.listener.DeviceConnectCallback
import com.lornerel.lib.screening.listener.DeviceListCallback

import kotlinx.android.synthetic.main.activity_tp.*

import org.fourthline.cling.model.action.ActionInvocation

class TpActivity :AdActivity(), DeviceConnectCallback{

    /**
     * Starts as the app-wide selected device and may be null; a successful connect result replaces
     * it.
     */
    private var device:DeviceInfo?=null
    /**
     * Stays null until initDlna runs, so every call goes through ?. and taps made before setup do
     * nothing.
     */
    private var dlnaManager: DlnaManager?=null

    private var mediaPath:String?=null
    /**
     * Read from the "curitemtype" extra with default 0; values 1, 2 and 3 pick the layout below,
     * and any other value leaves the layout's own visibility.
     */
    private var mediaType = 0

    override fun getLayoutId()= R.layout.activity_tp

    /**
     * Set by the play button as soon as connect is requested, not by the connect result; pause,
     * stop and volume taps return early while it is false.
     */
    private var connected = false
    private var deviceListener: DeviceListCallback?=null
    /**
     * Kept within 0..100 by the volume buttons and sent to the device in startPlayback.
     */
    private var volume = 30

    override fun init() {
        topBar.setTitle("投屏")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        device= App.getContext().getSelectedDevice()
        mediaPath= intent.getStringExtra("path")
        mediaType = intent.getIntExtra("curitemtype",0)



        ScreeningManager.setDebug(false)
        // When f0.e returns true, setup and initDlna run at once; otherwise the same two steps run
        // only inside onPermissionGranted.
        if (f0.e(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)) {
            ScreeningManager.getInstance().setup(mActivity, DlnaLogListener())
            initDlna()
        } else {
            MyPermissionsUtils.requestPermissionsInActivity(
                mActivity, "用于录制音频并投屏",
                object : MyPermissionsUtils.PermissionCallback {
                    override fun onPermissionGranted() {
                        ScreeningManager.getInstance().setup(mActivity, PermissionLogListener())
                        initDlna()
                    }
                },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            )
        }

        // The first tap with a device requests connect and flips connected, so the next tap calls
        // play; with no device the tap returns and nothing changes.
        tv_bf.setOnClickListener {
            if (connected) {
                //连接设备之后需要做的操作，在这里都可以进行调用
                dlnaManager?.play(EmptyActionCallback())
            } else {
                val device = device ?: return@setOnClickListener
                dlnaManager?.connect(device)
                connected = true
            }
        }
        qibzt.setOnClickListener {
            if(!connected) return@setOnClickListener
            dlnaManager?.pause(object :ActionCallback{
                override fun onSuccess(invocation: ActionInvocation<*>?) {
                    connected = true
                }

                override fun onFailure(invocation: ActionInvocation<*>?, errorCode: Int, errorMsg: String?) {

                }
            })
        }

        qib_tc.setOnClickListener {
            if(!connected) return@setOnClickListener
            dlnaManager?.stop(object :ActionCallback{
                override fun onSuccess(invocation: ActionInvocation<*>?) {
                }
                override fun onFailure(invocation: ActionInvocation<*>?, errorCode: Int, errorMsg: String?) {
                }
            })
        }

        qibylj.setOnClickListener {
            if (!connected) return@setOnClickListener
            // The bound is checked before incrementing, so 99 becomes 100 and 100 stays 100, yet
            // setVolume(100) is still sent.
            if (volume <= 99) {
                volume++
            }
            dlnaManager?.setVolume(volume, object : ActionCallback {
                override fun onSuccess(invocation: ActionInvocation<*>?) {
                    connected = true
                }

                override fun onFailure(
                    invocation: ActionInvocation<*>?,
                    errorCode: Int,
                    errorMsg: String?
                ) {

                }
            })

        }

        yljian.setOnClickListener { //减少音量
            if (!connected) return@setOnClickListener
            // The value stops at 0: 1 becomes 0, 0 stays 0, and setVolume is called in both cases.
            if (volume > 0) {
                volume--
            }
            dlnaManager?.setVolume(volume, object : ActionCallback {
                override fun onSuccess(invocation: ActionInvocation<*>?) {
                    connected = true
                }

                override fun onFailure(
                    invocation: ActionInvocation<*>?,
                    errorCode: Int,
                    errorMsg: String?
                ) {
                    Toast.makeText(mActivity, "连接设备成功1", Toast.LENGTH_SHORT).show()

                }
            })
        }

        // Type 1 hides pause and both volume buttons and shows mediaPath in ivimg through Glide;
        // type 2 shows those buttons and loads the same preview; type 3 shows them and loads no
        // image.
        when(mediaType)
        {
            1 -> {
                topBar.setTitle("图片投屏")
                qibzt.visibility=View.GONE
                qibylj.visibility=View.GONE
                yljian.visibility=View.GONE
                Glide.with(mActivity).load(mediaPath).into(ivimg)
            }
            2 -> {
                topBar.setTitle("视频投屏")
                qibzt.visibility=View.VISIBLE
                qibylj.visibility=View.VISIBLE
                yljian.visibility=View.VISIBLE
                Glide.with(mActivity).load(mediaPath).into(ivimg)
            }
            3 -> {
                topBar.setTitle("音频频投屏")
                qibzt.visibility=View.VISIBLE
                qibylj.visibility=View.VISIBLE
                yljian.visibility=View.VISIBLE
            }
        }


    }

    /**
     * Registers this activity for connect callbacks and keeps the list listener in a field, so
     * onDestroy removes the same instance.
     */
    private fun initDlna() {
        dlnaManager = DlnaManager(mContext)
        dlnaManager?.setDeviceListener(this)

        deviceListener = DeviceListListener()
        ScreeningManager.getInstance().addDeviceListener(deviceListener)

    }


    override fun onConnecting(deviceInfo: DeviceInfo?, errorCode: Int, extra: Int) {
        Toast.makeText(mActivity, "连接设备", Toast.LENGTH_SHORT).show();
    }

    override fun onConnectResult(deviceInfo: DeviceInfo?, errorCode: Int) {
        // Any other errorCode is ignored, so playback starts only for 100000, and only then does
        // the device become the app-wide selection.
        if (errorCode == 100000) {
            App.getContext().setSelectedDevice(deviceInfo)
            device = deviceInfo
            Toast.makeText(mActivity, "连接设备成功", Toast.LENGTH_SHORT).show();
            startPlayback()
        }
    }
    override fun onDestroy() {
        // If initDlna never ran, dlnaManager is null and only removeDeviceListener is called, with
        // a null listener.
        dlnaManager?.disconnect()
        ScreeningManager.getInstance().removeDeviceListener(deviceListener)
        super.onDestroy()
    }

    private fun startPlayback() {
        // Uses !! on mediaPath; an empty path leaves path and base64Path unset, while type is
        // still set.
        val media = mediaPath!!
        val mediainfo = MediaInfo()
        if (!TextUtils.isEmpty(media)) {
            // NO_WRAP keeps the output on one line; for example the path "a" is the single UTF-8
            // byte 0x61 and encodes to "YQ==".
            mediainfo.base64Path = Base64.encodeToString(
                media.toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP
            )
            mediainfo.path = media

        }
        mediainfo.type = mediaType
        dlnaManager?.setMediaInfo(mediainfo)
        // Both outcomes hide the loading indicator, so it is cleared whether playback succeeds or
        // fails.
        dlnaManager?.setPlayStateCallback(object : ActionCallback{
            override fun onFailure(invocation: ActionInvocation<*>?, errorCode: Int, errorMsg: String?) {
                hideLoading()
            }

            override fun onSuccess(invocation: ActionInvocation<*>?) {
                hideLoading()
            }

        })
        // Sends the current volume once media info is set: 30 unless the buttons have changed it.
        dlnaManager?.setVolume(volume,object : ActionCallback {
            override fun onSuccess(invocation: ActionInvocation<*>?) {

            }

            override fun onFailure(
                invocation: ActionInvocation<*>?,
                errorCode: Int,
                errorMsg: String?
            ) {
                Toast.makeText(mActivity, "连接设备成功1", Toast.LENGTH_SHORT).show()
            }
        })
    }

   }
