/*
 * Shows the audio files found in the app's audio directory and records new WAV clips from the
 * microphone through a hold-to-record button. Pressing and releasing that button both go through a
 * permission request whose grant calls toggleRecording. RecordCallback then sets the shared
 * recording flag and starts RecordTimerTask, which reposts itself on the main-thread handler each
 * second to update the clock. Each row's menu offers a rename dialog, deletion, or opening
 * TpActivity with that file after an ad. loadMedia is the single path that refreshes the list
 * after these actions and after a saved recording.
 */
package com.lornerel.app.simpledlna.activity

import android.Manifest
import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import b.e.a.f0
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.lornerel.app.simpledlna.App
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.ad.AdActivity
import com.lornerel.app.simpledlna.adapter.AudioAdapter
import com.lornerel.app.simpledlna.entity.MediaModel
import com.lornerel.app.simpledlna.util.FileUtils
import com.lornerel.app.simpledlna.util.MediaUtils
import com.lornerel.app.simpledlna.util.permission.MyPermissionsUtils
import com.lornerel.app.simpledlna.view.EditDialog
import com.yyx.beautifylib.utils.ToastUtils
import org.jetbrains.anko.startActivity
import tech.oom.idealrecorder.IdealRecorder
import tech.oom.idealrecorder.b_2

class AudioActivity : AdActivity() {
    /**
     * Path of the latest recording started here; it is deleted before the next one starts, and the
     * qib_tp button sends it to TpActivity.
     */
    private var recordPath: String? = null
    private lateinit var idealRecorder: IdealRecorder
    private lateinit var recordConfig: IdealRecorder.RecordConfig
    /**
     * Set only by RecordCallback, true between its f and g calls; both the timer task and
     * toggleRecording read it to decide what to do.
     */
    private var recording = false
    /**
     * Uptime in milliseconds of the first timer tick of the current recording; 0 means not yet
     * set, and the task fills it in on its next run.
     */
    private var startTime: Long = 0
    /**
     * Bound to the main looper so the timer task can update the TextView directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single instance is kept so that removeCallbacks in RecordCallback.f can cancel a tick that
     * is still queued.
     */
    private val timerTask: RecordTimerTask = RecordTimerTask()
    /**
     * Path of the row whose menu was last opened; the delete action and the post-ad TpActivity
     * launch both use it.
     */
    private var selectedPath: String? = null

    private val dialogTheme = R.style.CustomDialog

    //显示列表
    val adapter: AudioAdapter = AudioAdapter(ArrayList())
    /**
     * Holds the same data as the adapter; the row click listener reads it by adapter position, so
     * loadMedia replaces both together.
     */
    var mediaList: ArrayList<MediaModel> = ArrayList()

    override fun init() {
        val topBar = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("音频")
        // The add button only reveals the recording panel (cl_ly); qib_de hides it again.
        topBar.addRightImageButton(R.mipmap.add, R.id.topbar_right_save)
            .setOnClickListener {
                findViewById<ConstraintLayout>(R.id.cl_ly).visibility = View.VISIBLE
            }

        val rv = findViewById<RecyclerView>(R.id.rv)
        rv.layoutManager = LinearLayoutManager(mActivity)
        rv.adapter = adapter
        loadMedia()

        adapter.addChildClickViewIds(R.id.qib_kz)
        adapter.setOnItemChildClickListener { _, _, position ->
            selectedPath = mediaList.get(position).path
            val dialog = EditDialog(mActivity, object : EditDialog.OnClickBottomListener {
                override fun oncmmClick() {
                    val builder = QMUIDialog.EditTextDialogBuilder(mActivity)
                    builder.setTitle("重命名")
                        .setSkinManager(QMUISkinManager.defaultInstance(mActivity))
                        .setPlaceholder("在此输入新名称")
                        .setInputType(InputType.TYPE_CLASS_TEXT)
                        .addAction("取消") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .addAction("确定") { dialog, _ ->
                            val text = builder.editText.text
                            // An empty entry keeps the dialog open and asks for a name; only a
                            // non-empty one closes it.
                            if (text != null && text.isNotEmpty()) {
                                Toast.makeText(mActivity, "新名称: $text", Toast.LENGTH_SHORT)
                                    .show()
                                dialog.dismiss()
                            } else {
                                Toast.makeText(mActivity, "请填入新名称", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    builder.create(dialogTheme).show()
                }

                override fun ondelClick() {
                    QMUIDialog.MessageDialogBuilder(mActivity)
                        .setTitle("删除")
                        .setMessage("确定要删除吗？")
                        .setSkinManager(QMUISkinManager.defaultInstance(mActivity))

                        .addAction("取消") { dialog, _ -> dialog.dismiss() }
                        .addAction(0, "删除", QMUIDialogAction.ACTION_PROP_NEGATIVE) { dialog, _ ->
                            FileUtils.deleteFile(selectedPath)
                            Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show()
                            // Reloading after the delete drops the removed file from the list and
                            // refreshes the empty view.
                            loadMedia()
                            dialog.dismiss()
                        }
                        .create(dialogTheme).show()
                }

                override fun ontpClick() {
                    // The row is only cast after the ad: onAdCompleted opens TpActivity with
                    // selectedPath, while onAdClosed just reloads the list.
                    showAd()
                }

            })
            dialog.show()
        }
        // 事件监听
        bindClickListeners()
        idealRecorder = IdealRecorder.getInstance()
        // Microphone input at 22050 Hz, mono, 16-bit PCM, which is 22050 samples × 2 bytes = 44100
        // bytes of audio per second.
        recordConfig = IdealRecorder.RecordConfig(
            MediaRecorder.AudioSource.MIC,
            22050,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
    }

    // 录音计时器
    private inner class RecordTimerTask : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            val time: Long = SystemClock.uptimeMillis()
            // Rounds up to the next whole second of uptime so ticks land on second boundaries; for
            // time = 12345 ms, 12345 % 1000 = 345 and next = 12345 + 655 = 13000.
            val next = time + (1000 - time % 1000)
            if (recording) {
                // Reposting before the view update keeps the chain going; when recording is false
                // the task does not repost, so the chain ends by itself one tick after g runs.
                handler.postAtTime(this, next)
                if (startTime == 0L) {
                    startTime = time
                }
                // For 3725000 ms since startTime, duration is 3725 s, giving hour 1, minute 2,
                // second 5 and the text "01:02:05".
                val duration = (time - startTime) / 1000
                val hour = duration / 60 / 60
                val minute = duration / 60 % 60
                val second = duration % 60
                findViewById<TextView>(R.id.tv_lytime).text =
                    String.format("%02d:%02d:%02d", hour, minute, second)
            } else {
                // Resetting here lets the next recording's clock start from zero even apart from
                // the reset in f.
                startTime = 0
            }
        }
    }

    // 录音回调
    private inner class RecordCallback : b_2 {
        override fun f() {
            recording = true
            // A tick still pending from a stop less than a second ago is dropped, and the clock
            // starts again from zero.
            startTime = 0
            handler.removeCallbacks(timerTask)
            handler.post(timerTask)
        }

        override fun c(data: ShortArray, readSize: Int) {
            for (i in 0 until readSize step 60) {
            }
        }

        /**
         * Only clears the flag; the timer notices it on its next tick and stops itself.
         */
        override fun g() {
            recording = false
        }

        /**
         * On failure the partial file at recordPath is removed from both the media store and disk,
         * so it does not show up in the list.
         */
        override fun a(errorMessage: String) {
            MediaUtils.deleteFromMediaStore(mActivity, recordPath)
            FileUtils.deleteFile(recordPath)
            Toast.makeText(mActivity, "录音保存失败！", Toast.LENGTH_SHORT).show()
        }

        /**
         * Success registers the file at recordPath through scanFile and reloads the list so the
         * new recording appears.
         */
        override fun b(recordFilePath: String) {
            MediaUtils.scanFile(mActivity, recordPath)
            Toast.makeText(mActivity, "录音已保存！$recordPath", Toast.LENGTH_SHORT).show()
            loadMedia()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_audio
    }


    /**
     * Refreshes the list once the ad closes; opening TpActivity happens only in onAdCompleted.
     */
    override fun onAdClosed() {
        super.onAdClosed()
        loadMedia()
    }

    override fun onAdCompleted() {
        super.onAdCompleted()
        // The qib_tp button passes curitemtype 3 in the same way; here TpActivity receives the
        // row's path, while that button sends the latest recording path.
        startActivity<TpActivity>("path" to selectedPath, "curitemtype" to 3)
    }

    /**
     * Asks for microphone and all-files storage access; toggleRecording runs only from the grant
     * callback, so a denied request leaves the recorder untouched.
     */
    private fun requestRecordPermission() {
        MyPermissionsUtils.requestPermissionsInActivity(
            this,
            "用于录音及音频存储，实现录音文件投屏功能。",
            object : MyPermissionsUtils.PermissionCallback {
                override fun onPermissionGranted() {
                    toggleRecording()
                }
            },
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE
        )
    }

    private fun createRecordCallback(): RecordCallback = RecordCallback()

    @SuppressLint("ClickableViewAccessibility")
    private fun bindClickListeners() {
        findViewById<QMUIAlphaImageButton>(R.id.qib_de).setOnClickListener {
            // Closing the recording panel also reloads the list.
            findViewById<ConstraintLayout>(R.id.cl_ly).visibility = View.GONE
            loadMedia()
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_cz).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.cl_ly).visibility = View.VISIBLE
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_ly).setOnTouchListener { _, event ->
            when (event.action) {
                // Press and release (or a cancelled gesture) go through requestRecordPermission,
                // whose callback calls toggleRecording, so each one flips the recording state.
                MotionEvent.ACTION_DOWN -> {
                    requestRecordPermission()
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    requestRecordPermission()
                }

                else -> {
                    Log.e("xxx", "移动")
                }
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            false
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_tp).setOnClickListener {

            // Null and empty both mean no recording has been started on this screen, so there is
            // nothing to cast.
            if (recordPath.isNullOrEmpty()) {
                ToastUtils.toast(mActivity, "您还未录音")
            } else {

                startActivity<TpActivity>(
                    "path" to recordPath,
                    "curitemtype" to 3
                )
            }

        }
    }

    private fun updateEmptyView() {
        val emptyView = findViewById<View>(R.id.empty)
        // The empty view follows the adapter's item count, and the permission prompt is hidden in
        // both cases because the list has loaded.
        if (adapter.itemCount > 0) {
            emptyView.visibility = View.GONE
        } else {
            emptyView.visibility = View.VISIBLE
        }
        findViewById<QMUIEmptyView>(R.id.empty_picker_media).hide()
    }


    /**
     * 加载本地音频列表。
     */
    private fun loadMedia() {
        // The list is loaded only when f0.e returns true for MANAGE_EXTERNAL_STORAGE; otherwise
        // the permission prompt is shown in place of the list.
        if (f0.e(
                this,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        ) {
            showLoading("")
            val app = App.getContext()
            // Loading finishes in the callback, so the loading indicator stays up until onLoaded
            // replaces the list, the adapter data and the empty view together.
            MediaUtils.loadAudio(this, app.getAudioDir(), object : MediaUtils.MediaLoadCallback {
                override fun onLoaded(list: ArrayList<MediaModel>?) {
                    mediaList = list!!
                    adapter.setNewInstance(mediaList)
                    updateEmptyView()
                    hideLoading()
                }
            })
        } else {
            showPermissionRationale()
        }
    }

    /**
     * 显示权限申请提示
     */
    private fun showPermissionRationale() {
        findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(
            false,
            "未授予访问存储权限，无法访问本地音频！",
            "",
            "去授权",
            View.OnClickListener {
                // A grant hides the prompt and calls loadMedia again, which repeats the f0.e check
                // before loading.
                MyPermissionsUtils.requestPermissionsInActivity(
                    this@AudioActivity,
                    "用于加载本地音频，实现音频投屏功能。",
                    object : MyPermissionsUtils.PermissionCallback {
                        override fun onPermissionGranted() {
                            findViewById<QMUIEmptyView>(R.id.empty_picker_media).hide()
                            loadMedia()
                        }
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            }
        )
    }

    private fun toggleRecording() {
        // recording reflects the last callback, not this call, so whether to stop or start depends
        // on what the recorder last reported through f or g.
        if (recording) {
            idealRecorder.w()
        } else {
            // Only one recording is kept: starting a new one first removes the previous file at
            // recordPath from the media store and from disk.
            if (!recordPath.isNullOrEmpty()) {
                MediaUtils.deleteFromMediaStore(this, recordPath)
                FileUtils.deleteFile(recordPath)
            }
            // The timestamp gives each new file in the app's audio directory its own record_….wav
            // name.
            val fileName = "record_" + FileUtils.getTimeStamp() + ".wav"
            val app = App.getContext()
            recordPath = app.getAudioDir() + "/" + fileName
            idealRecorder.s(recordPath)
            idealRecorder.r(recordConfig)
            idealRecorder.q(Int.MAX_VALUE)
            idealRecorder.u(200)
            // A new RecordCallback is created for each start; its f and g calls are what flip
            // recording and drive the timer.
            idealRecorder.t(createRecordCallback())
            idealRecorder.v()
        }
    }

}
