/*
 * Hosts a video editing screen: the video plays on a texture while the user trims it with a range
 * slider, crops it with a crop window, and lays text or image stickers over it. Tapping the
 * top-bar button goes through the ad flow; onAdClosed then either casts the current file or runs
 * the processing chain. That chain optionally filters the source (applyFilter), flattens any
 * overlays into a PNG and burns them in while trimming (trimWithSnapshot), and then crops if the
 * crop tab is open (exportVideo). Each stage writes a new mp4 to the app video directory and hands
 * its path to the next stage. Intermediate files are deleted once consumed, but the source file
 * never is.
 */
package com.lornerel.app.simpledlna.activity

import VideoHandle.EpEditor
import VideoHandle.b_2
import VideoHandle.c_2
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.edmodo.cropper.cropwindow.edge.Edge
import com.marvhong.videoeffect.FillMode
import com.marvhong.videoeffect.composer.g
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.lornerel.app.simpledlna.App
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.ad.AdActivity
import com.lornerel.app.simpledlna.adapter.StickerAdapter
import com.lornerel.app.simpledlna.entity.MediaModel
import com.lornerel.app.simpledlna.util.FileNameUtils
import com.lornerel.app.simpledlna.util.FileUtils
import com.lornerel.app.simpledlna.util.ImageUtils
import com.lornerel.app.simpledlna.util.MediaUtils
import com.lornerel.app.simpledlna.util.ScreenUtils
import com.lornerel.app.simpledlna.util.VideoEditUtils
import com.lornerel.app.simpledlna.view.TouchView
import kotlinx.android.synthetic.main.activity_edit_vedio.*
import org.jetbrains.anko.startActivity
import java.io.File
import java.io.FileOutputStream

/**
 * State is shared through fields: the tab listeners reset pendingCast, chooseProcessing sets
 * hasOverlays, computeCropRect fills the crop fields, and exportVideo reads them.
 */
class EditvedioActivity : AdActivity() {

    /**
     * Replaced in initView by the qb_px_100 dimension; used as the side of each image sticker and
     * to shrink the vertical drag limit by half a sticker.
     */
    private var stickerSize: Int = 100

    companion object Launcher {
        /**
         * A null context silently starts nothing; tag is read back as "FLAG" into tabIndex to
         * choose which tab opens first.
         */
        fun start(context: Context?, tag: Int, model: MediaModel) {
            context?.startActivity<EditvedioActivity>("FLAG" to tag, "MediaModel" to model)
        }
    }

    /**
     * Only 1, 3, 5 and 6 open a tab on entry (see checkCurrentTab); any other value leaves every
     * tab closed.
     */
    private var tabIndex = 0

    private var screenHeight = 0
    private var screenWidth = 0

    private var loadingDialog: AlertDialog? = null

    /**
     * Set by chooseProcessing when there is graffiti or any sticker. exportVideo reads it to avoid
     * trimming a second time, because trimWithSnapshot has already applied the slider range.
     */
    private var hasOverlays = false

    /**
     * 裁剪区域的宽
     */
    private var cropWidth = 0f

    /**
     * 裁剪区域的高
     */
    private var cropHeight = 0f

    /**
     * 裁剪区域距离左边的距离
     */
    private var cropLeft = 0f

    /**
     * 裁剪区域距离顶部的距离
     */
    private var cropTop = 0f

    /**
     * The checkbox of the tab panel that is currently open, or null; doOnBackPressed uses it to
     * close the panel instead of leaving the screen.
     */
    private var activeTabBox: CheckBox? = null

    /**
     * Kept so onDestroy can call y() on it; it stays null unless applyFilter ran.
     */
    private var videoComposer: g? = null

    private val mediaPlayer = MediaPlayer()

    /**
     * Playback position in milliseconds, refreshed by the tick loop and in onPause, so that
     * onResume can seek back to it.
     */
    private var playPosition = 0

    /**
     * 播放时时间更新的handler，播放时动态更新时间
     */
    private val playbackHandler = object : Handler(Looper.getMainLooper()) {

        // Each message reads the position and reposts the tick after 50 ms, so the label updates
        // about 20 times per second. The loop ends by itself once the player is paused, and tick()
        // must be called again to restart it, as setupPlayer and onResume do.
        override fun handleMessage(msg: Message) {
            if (!mediaPlayer.isPlaying) return
            playPosition = mediaPlayer.currentPosition
            tv_play_time.text = VideoEditUtils.formatTime(playPosition)
            postDelayed(tickRunnable, 50)
        }

        fun tick() {
            sendEmptyMessage(0)
        }

        private val tickRunnable = Runnable { tick() }
    }

    /**
     * Created in init; its label switches between "投屏" (cast) and "保存" (save) together with
     * pendingCast.
     */
    private lateinit var castButton: Button

    /**
     * The file that a cast sends; it starts as the source path and is replaced by the exported
     * path after processing.
     */
    private lateinit var videoPath: String

    private lateinit var mediaModel: MediaModel

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_vedio
    }

    /**
     * When the intent carries no MediaModel, loadMediaFromIntent finishes the activity and
     * initView is skipped, so the lateinit fields stay unset.
     */
    override fun init() {
        topBar.addLeftImageButton(R.mipmap.back, R.id.topbar_left_back).setOnClickListener {
            finish()
        }
        // The button never casts directly: showAd() runs first, and onAdClosed decides between
        // casting and processing.
        castButton = topBar.addRightTextButton("投屏", R.id.top_bar_right_image).also {
            it.setTextColor(Color.WHITE)
            it.setOnClickListener { showAd() }
        }
        topBar.setBottomDividerAlpha(0)
        (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? SwipeBackLayout)?.setEnableSwipeBack(false)
        // tabIndex is read only after the model loads, and the long-video warning is shown on top
        // of the editor that initView builds.
        if (loadMediaFromIntent()) {
            tabIndex = intent.getIntExtra("FLAG", tabIndex)
            // duration is in milliseconds, so 60000 is one minute.
            if (mediaModel.duration > 60000) {
                with(QMUIDialog.MessageDialogBuilder(this)) {
                    setMessage("视频时长大于一分钟处理时间会有点久哦，建议裁剪时长或者选择小于1分钟的视频！")
                    addAction("知道了", DismissAction)
                    show()
                }
            }
            initView()
        }
    }

    /**
     * A shared stateless listener that only dismisses the dialog it is attached to.
     */
    private object DismissAction : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {

        override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }

    /**
     * 判断该视频是否需要效果滤镜，所有之间进入该页面但未做任何操作的视频直接跳过视频处理提高运行速度
     */
    private var needsFilter = false

    /**
     * 判断当前选择分栏是否为裁剪
     */
    private var cropVisible = false

    /**
     * 视频角度
     */
    private var videoRotation = 0

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // Screen size is cached here because the drag limits and the slide-in animation of the
        // text panel depend on it.
        stickerSize = resources.getDimension(R.dimen.qb_px_100).toInt()
        screenHeight = QMUIDisplayHelper.getScreenHeight(this)
        screenWidth = QMUIDisplayHelper.getScreenWidth(this)
        // Read once at setup; computeCropRect needs it to swap width and height for 90 and 270
        // degree videos.
        videoRotation =
                MediaMetadataRetriever().run {
                    setDataSource(mediaModel.path)
                    // A file with no rotation entry counts as 0. Values such as "0" or "90" are
                    // parsed to degrees.
                    (extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: "0").also { release() }
                }.toInt()
        // The player is prepared only after video_view hands back its SurfaceTexture, which is why
        // setupPlayer takes it as a parameter.
        video_view.b { setupPlayer(it) }
        tv_total_time.text = " / ${VideoEditUtils.formatTime(mediaModel.duration)}"
        video_crop_seek_bar.videoUri = Uri.parse(mediaModel.path)
        // The slider's longest range is the whole clip, so by default it spans from 0 to the full
        // duration.
        video_crop_seek_bar.cropMaxInterval = mediaModel.duration
        video_crop_seek_bar.setOnSectionChange { _, _ ->
            val leftSlideSecond = video_crop_seek_bar.leftSlideSecond
            val rightSlideSecond = video_crop_seek_bar.rightSlideSecond
            // Out-of-range slider values, such as a left handle at or past the end or a right
            // handle at 0, leave the time labels as they were.
            if (leftSlideSecond >= mediaModel.duration || rightSlideSecond <= 0 || rightSlideSecond > mediaModel.duration) return@setOnSectionChange
            tv_start_time.text = VideoEditUtils.formatTime(leftSlideSecond)
            tv_end_time.text = VideoEditUtils.formatTime(rightSlideSecond)
        }
        val stickerAdapter = StickerAdapter(VideoEditUtils.getStickerList())
        // Sticker items are drawable resource ids stored as numbers and converted with toInt()
        // before use as a background.
        stickerAdapter.setOnItemClickListener { _, _, position -> addStickerView(stickerAdapter.getItem(position).toInt()).also { cb_edit_tab1.isChecked = false } }
        recycler_edit_sticker.layoutManager = GridLayoutManager(this@EditvedioActivity, 4)
        recycler_edit_sticker.adapter = stickerAdapter
        setupListeners()
        // Listeners must be set before checkCurrentTab checks a box, otherwise the panel for that
        // box would not open.
        checkCurrentTab()
    }

    /**
     * Returns true only when a MediaModel was found; otherwise it shows a toast, calls finish(),
     * and leaves videoPath and mediaModel unset.
     */
    private fun loadMediaFromIntent(): Boolean {
        val loaded = intent.getParcelableExtra<MediaModel>("MediaModel").run models@{
            if (this == null) false
            else {
                videoPath = this.path
                mediaModel = this@models
                true
            }
        }
        if (!loaded) {
            Toast.makeText(this, "视频有误！", Toast.LENGTH_SHORT).show()
            finish()
        }
        return loaded
    }

    /**
     * 准备播放器,初始化MediaPlayer
     */
    private fun setupPlayer(surfaceTexture: SurfaceTexture) {
        try {
            mediaPlayer.setDataSource(mediaModel.path)
            val surface = Surface(surfaceTexture)
            mediaPlayer.setSurface(surface)
            surface.release()
            mediaPlayer.isLooping = true
            // Fits the container inside fl_video while keeping the video's ratio. For example, a
            // 1920x1080 video (ratio 1.78) in a 1080x1500 frame (ratio 0.72) takes the first
            // branch and becomes 1080x607.
            mediaPlayer.setOnPreparedListener { mp ->
                val videoRatio = mp.videoWidth.toFloat() / mp.videoHeight
                val frameLayoutParams = fl_video_container.layoutParams
                if (videoRatio > fl_video.width.toFloat() / fl_video.height) {
                    frameLayoutParams.width = fl_video.width
                    frameLayoutParams.height = (fl_video.width / videoRatio).toInt()
                } else {
                    frameLayoutParams.width = (fl_video.height * videoRatio).toInt()
                    frameLayoutParams.height = fl_video.height
                }
                fl_video_container.layoutParams = frameLayoutParams
                // A blank bitmap of exactly the fitted size makes crop_view match the visible
                // frame, so crop edges can be measured in that view's pixels.
                crop_view.setImageBitmap(Bitmap.createBitmap(frameLayoutParams.width, frameLayoutParams.height, Bitmap.Config.ARGB_8888))
            }
            // prepare() blocks and fires the prepared listener, so the container is resized before
            // playback starts; any failure here ends in the toast instead of a crash.
            mediaPlayer.prepare()
            mediaPlayer.start()
            playbackHandler.tick()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "视频加载失败！", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupListeners() {
        // 裁剪栏
        cb_edit_tab2.setOnCheckedChangeListener { _, isChecked ->
            castButton.text = "保存"
            // Any tab change means edits may exist, so the next tap on the button processes
            // instead of casting.
            pendingCast = false
            // Unchecking the previous box runs that box's own listener, which sets activeTabBox to
            // null. The outer assignment then runs afterwards and stores the new box, so only one
            // tab stays open.
            activeTabBox = if (isChecked) {
                activeTabBox?.isChecked = false
                crop_view.visibility = View.VISIBLE
                cb_edit_tab2
            } else {
                crop_view.visibility = View.GONE
                null
            }
        }
        // 文字栏
        cb_edit_tab1.setOnCheckedChangeListener { _, isChecked ->
            castButton.text = "保存"
            pendingCast = false
            activeTabBox = if (isChecked) {
                activeTabBox?.isChecked = false
                // The panel is first placed one screen height down, below the visible area, and
                // then slides to y = 0 over 200 ms.
                rl_text.y = screenHeight.toFloat()
                rl_text.visibility = View.VISIBLE
                animateY(rl_text.y, 0f, null)
                cb_edit_tab1
            } else {
                // The keyboard is hidden first, and the panel is marked GONE only after the
                // slide-down finishes, so it stays visible during the animation.
                ScreenUtils.hideSoftInput(this)
                animateY(0f, screenHeight.toFloat(), object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        rl_text.visibility = View.GONE
                    }
                })
                null
            }
        }
        // 贴纸栏
        cb_edit_tab3.setOnCheckedChangeListener { _, isChecked ->
            castButton.text = "保存"
            pendingCast = false
            activeTabBox = if (isChecked) {
                activeTabBox?.isChecked = false
                ll_sticker.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_bottom_view_in))
                ll_sticker.visibility = View.VISIBLE
                cb_edit_tab3
            } else {
                // Does nothing if the panel is already hidden (see hideWithAnimation).
                ll_sticker.hideWithAnimation()
                null
            }
        }
        //文字 - 取消
        ib_text_close.setOnClickListener { cb_edit_tab1.isChecked = false }
        //文字 - 确定
        ib_text_sure.setOnClickListener {
            // Unchecking the tab closes the panel; a sticker is made only when the preview text is
            // not empty, because addTextSticker sizes its bitmap from that view.
            cb_edit_tab1.isChecked = false
            if (tv_tag_text.length() > 0)
                addTextSticker()
        }
        et_edit_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Mirrors the input into tv_tag_text, the view that addTextSticker draws into a
            // bitmap.
            override fun afterTextChanged(s: Editable?) {
                tv_tag_text.text = et_edit_text.text
            }
        })
        //贴纸 - 取消
        ib_sticker_close.setOnClickListener { cb_edit_tab3.isChecked = false }
        //贴纸 - 确定
        ib_sticker_sure.setOnClickListener { cb_edit_tab3.isChecked = false }
    }

    /**
     * 动画隐藏view
     */
    private fun View.hideWithAnimation() {
        // The view is set to GONE 150 ms after the exit animation starts rather than in an
        // animation listener; clearAnimation() runs first so a running animation does not overlap.
        if (visibility != View.VISIBLE) return
        clearAnimation()
        startAnimation(AnimationUtils.loadAnimation(this@EditvedioActivity, R.anim.anim_bottom_view_out))
        postDelayed({ this.clearAnimation();visibility = View.GONE }, 150)
    }


    /**
     * Each sticker is a separate TouchView added to rl_sticker, so rl_sticker.childCount counts
     * stickers for chooseProcessing.
     */
    private fun addStickerView(resId: Int) {
        val touchView = TouchView(this)
        touchView.setBackgroundResource(resId)
        val params = RelativeLayout.LayoutParams(stickerSize, stickerSize)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        touchView.layoutParams = params
        // Dragging past these bounds colours tv_delete red, and releasing there removes the
        // sticker, so the screen edge works as a delete zone. The bottom limit is half a sticker
        // above the screen bottom: with stickerSize 100 on a 2000 px screen it is 1950.
        touchView.setLimitsX(0, QMUIDisplayHelper.getScreenWidth(this))
        touchView.setLimitsY(0, screenHeight - stickerSize / 2)
        touchView.setOnLimitsListener(object : TouchView.OnLimitsListener {

            override fun onInnerLimits(x: Float, y: Float) {
                tv_delete.setTextColor(Color.WHITE)
            }

            override fun onOutLimits(x: Float, y: Float) {
                tv_delete.setTextColor(Color.RED)
            }
        })
        touchView.setOnTouchListener(object : TouchView.OnTouchListener {
            override fun onDown(v: TouchView, event: MotionEvent) {
                tv_delete.visibility = View.VISIBLE
            }

            override fun onMove(v: TouchView, event: MotionEvent) {

            }

            override fun onUp(v: TouchView, event: MotionEvent) {
                tv_delete.visibility = View.GONE
                // Removal happens only on release, so dragging back inside before lifting the
                // finger keeps the sticker.
                if (v.isOutLimits()) {
                    rl_sticker.removeView(v)
                }
            }
        })
        rl_sticker.addView(touchView)
    }

    /**
     * Applies the same drag limits and delete-on-release rules as addStickerView, but the sticker
     * is a snapshot of the styled preview text instead of a drawable.
     */
    private fun addTextSticker() {
        val touchView = TouchView(applicationContext)
        val params = RelativeLayout.LayoutParams(tv_tag_text.width, tv_tag_text.height)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        touchView.layoutParams = params
        // Uses the preview's current laid-out size, so later edits to the text do not change
        // stickers already placed.
        val bitmap = Bitmap.createBitmap(tv_tag_text.width, tv_tag_text.height, Bitmap.Config.ARGB_8888)
        tv_tag_text.draw(Canvas(bitmap))
        touchView.background = BitmapDrawable(bitmap)
        touchView.setLimitsX(0, screenWidth)
        touchView.setLimitsY(0, screenHeight - stickerSize / 2)
        touchView.setOnLimitsListener(object : TouchView.OnLimitsListener {
            override fun onInnerLimits(x: Float, y: Float) {
                tv_delete.setTextColor(Color.WHITE)
            }

            override fun onOutLimits(x: Float, y: Float) {
                tv_delete.setTextColor(Color.RED)
            }
        })
        touchView.setOnTouchListener(object : TouchView.OnTouchListener {
            override fun onDown(v: TouchView, event: MotionEvent) {
                tv_delete.visibility = View.VISIBLE
            }

            override fun onMove(v: TouchView, event: MotionEvent) {
            }

            override fun onUp(v: TouchView, event: MotionEvent) {
                tv_delete.visibility = View.GONE
                if (v.isOutLimits()) {
                    rl_sticker.removeView(v)
                }
            }
        })
        rl_sticker.addView(touchView)
        // Clearing the input also clears the preview through the TextWatcher, ready for the next
        // sticker.
        et_edit_text.setText("")
    }

    private fun checkCurrentTab() {
        // Values 1 and 3 both open the text tab, 5 opens stickers and 6 opens crop; checking a box
        // runs its listener as if it were tapped.
        when (tabIndex) {
            1, 3 -> cb_edit_tab1.isChecked = true
            5 -> cb_edit_tab3.isChecked = true
            6 -> cb_edit_tab2.isChecked = true
        }
    }

    /**
     * Animates only rl_text's y over 200 ms; the optional listener lets callers act when the
     * animation ends.
     */
    private fun animateY(begin: Float, end: Float, listenerAdapter: AnimatorListenerAdapter?) {
        ValueAnimator.ofFloat(begin, end)
            .setDuration(200)
            .apply {
                addUpdateListener { animation -> rl_text.y = animation.animatedValue as Float }
                if (listenerAdapter != null) addListener(listenerAdapter)
            }
            .start()
    }

    /**
     * 视频裁剪
     */
    private fun exportVideo(path: String) {
        // The crop pass runs only while the crop panel is open when processing reaches this step;
        // a closed panel skips cropping even if the window was moved.
        cropVisible = crop_view.visibility == View.VISIBLE
        if (cropVisible) {
            if (mediaPlayer.isPlaying) mediaPlayer.pause()
            // Must run before the crop values are passed to c(), because it is what fills
            // cropWidth, cropHeight, cropLeft and cropTop.
            computeCropRect()
            b_2(path).run {
                c(cropWidth, cropHeight, cropLeft, cropTop)
                // Slider values are milliseconds, turned into a start second and a length. For
                // example, 2000 to 7500 ms gives 2.0 and 5.5. The overlay step has trimmed already.
                if (!hasOverlays) b(
                    (video_crop_seek_bar.leftSlideSecond / 1000f),
                    (video_crop_seek_bar.rightSlideSecond / 1000f) - (video_crop_seek_bar.leftSlideSecond / 1000f)
                )
                // The output file name comes from FileNameUtils in the app video directory, so
                // each stage writes a new file and never overwrites its input.
                val videoOutputPath = "${App.getContext().getVideoDir()}/video_${FileNameUtils.createFileName()}.mp4"
                EpEditor.a(this, EpEditor.b_2(videoOutputPath), object : c_2 {
                    override fun onSuccess() {
                        // Deletes the input only when it is an intermediate from an earlier stage;
                        // the user's original file is kept.
                        if (path != mediaModel.path) FileUtils.deleteFile(path)
                        runOnUiThread {
                            dismissLoading()
                            MediaUtils.saveVideo(this@EditvedioActivity, videoOutputPath)
                            Toast.makeText(this@EditvedioActivity, "导出成功~", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }

                    override fun onProgress(progress: Float) {}

                    // On failure the partial output is removed and the loading dialog is closed on
                    // the UI thread; the input is kept.
                    override fun a() {
                        FileUtils.deleteFile(videoOutputPath)
                        runOnUiThread {
                            dismissLoading()
                            Toast.makeText(this@EditvedioActivity, "视频编辑失败！", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        } else {
            // Without cropping, the result of the earlier stages becomes the file to cast, and the
            // button goes back to casting with pendingCast true.
            dismissLoading()
            // This branch is reached both when nothing was edited and when earlier stages already
            // wrote a new file; only the second case saves it to the gallery.
            if (!hasOverlays && !needsFilter) {
                Toast.makeText(this, "您未做任何操作，无需导出！", Toast.LENGTH_SHORT).show()
                videoPath = path
                castButton.text = "投屏"
                pendingCast = true
            } else {
                MediaUtils.saveVideo(this@EditvedioActivity, path)
                videoPath = path
                castButton.text = "投屏"
                pendingCast = true
            }
        }
    }

    /**
     * 计算出裁剪区域在视频中的位置与宽高.
     */
    private fun computeCropRect() {
        val videoOriginalWidth: Float
        val videoOriginalHeight: Float
        val cropSurfaceViewWidth: Float
        val cropSurfaceViewHeight: Float
        // For 90 and 270 degrees the displayed frame has width and height swapped, so the view is
        // scaled against the stored height for x and the stored width for y.
        if (videoRotation == 90 || videoRotation == 270) {
            videoOriginalWidth = mediaModel.height.toFloat()
            videoOriginalHeight = mediaModel.width.toFloat()
            cropSurfaceViewWidth = crop_view.width.toFloat()
            cropSurfaceViewHeight = crop_view.height.toFloat()
        } else {
            videoOriginalWidth = mediaModel.width.toFloat()
            videoOriginalHeight = mediaModel.height.toFloat()
            cropSurfaceViewWidth = crop_view.width.toFloat()
            cropSurfaceViewHeight = crop_view.height.toFloat()
        }
        // Crop edges are in crop_view pixels and are scaled to video pixels. For example, a
        // 1920x1080 video shown at 960x540 with the left edge at 100 gives 100 * 1920 / 960 = 200.
        val leftOfTargetView = Edge.LEFT.getCoordinate() * videoOriginalWidth / cropSurfaceViewWidth
        val rightOfTargetView = Edge.RIGHT.getCoordinate() * videoOriginalWidth / cropSurfaceViewWidth
        val topOfTargetView = Edge.TOP.getCoordinate() * videoOriginalHeight / cropSurfaceViewHeight
        val bottomOfTargetView = Edge.BOTTOM.getCoordinate() * videoOriginalHeight / cropSurfaceViewHeight
        // Maps the on-screen rectangle back to the stored frame. For 90 degrees, screen y becomes
        // the left offset, and the top offset is measured from the stored height. For 270 degrees,
        // screen x becomes the top offset, and the left offset is measured from the stored width.
        when (videoRotation) {
            90 -> {
                cropLeft = topOfTargetView
                cropWidth = bottomOfTargetView - topOfTargetView
                cropHeight = rightOfTargetView - leftOfTargetView
                cropTop = mediaModel.height - (cropHeight + leftOfTargetView)
            }
            270 -> {
                cropWidth = bottomOfTargetView - topOfTargetView
                cropHeight = rightOfTargetView - leftOfTargetView
                cropLeft = mediaModel.width - (cropWidth + topOfTargetView)
                cropTop = leftOfTargetView
            }
            else -> {
                // Without rotation the scaled rectangle is used as it is.
                cropLeft = leftOfTargetView
                cropTop = topOfTargetView
                cropWidth = rightOfTargetView - leftOfTargetView
                cropHeight = bottomOfTargetView - topOfTargetView
            }
        }
    }

    private fun showLoading() {
        // The dialog is built once, is not cancelable, and is reused on later calls.
        if (loadingDialog == null) {
            AlertDialog.Builder(this)
                    .apply {
                        setCancelable(false)
                        setView(View.inflate(this@EditvedioActivity, R.layout.dialog_loading, null))
                        loadingDialog = create()
                    }
        }
        loadingDialog?.show()
    }

    private fun dismissLoading() {
        // Exceptions from dismiss() are caught and printed so a failing dismiss does not crash the
        // completion callbacks.
        try {
            loadingDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**暂停视频播放，增加滤镜效果*/
    private fun applyFilter(path: String) {
        // Playback is paused so the composer does not compete with the player; output goes to a
        // new file in the video directory.
        if (mediaPlayer.isPlaying) mediaPlayer.pause()
        val videoOutputPath = "${App.getContext().getVideoDir()}/video_${FileNameUtils.createFileName()}.mp4"
        g(path, videoOutputPath)
            .apply {
                z(FillMode.PRESERVE_ASPECT_FIT)
                A(com.marvhong.videoeffect.helper.a.a())
                H(false)
                B(false)
                C(false)
                G(object : g.b_2 {

                    override fun a(progress: Double) {
                        println("filterVideo---onProgress: ${(progress * 100).toInt()}")
                    }

                    override fun b(exception: Exception) {
                        println("filterVideo---onFailed()")
                        hideLoading()
                        FileUtils.deleteFile(videoOutputPath)
                        Toast.makeText(this@EditvedioActivity, "视频优化失败！", Toast.LENGTH_SHORT).show()
                    }

                    // The composer's completion callback hands the filtered file to
                    // chooseProcessing on the UI thread, because that step reads views.
                    override fun c() {
                        println("filterVideo---onCompleted")
                        this@EditvedioActivity.runOnUiThread {
                            chooseProcessing(videoOutputPath)
                        }
                    }

                })
            }
            .run {
                // I() is called and the composer is kept in videoComposer so onDestroy can reach
                // it.
                I()
                videoComposer = this
            }
    }

    /**根据是否有涂鸦或贴纸选择处理方式*/
    private fun chooseProcessing(path: String) {
        // Any graffiti path or any child of rl_sticker counts as an overlay.
        hasOverlays = if (graffiti_view.pathSum > 0) true else rl_sticker.childCount > 0
        // With overlays, trimWithSnapshot burns them in and trims, and then calls exportVideo;
        // without overlays, exportVideo is called directly.
        if (hasOverlays) {
            trimWithSnapshot(path)
        } else {
            exportVideo(path)
        }
    }

    /**保存涂鸦和贴纸的截图并合成到视频中*/
    private fun trimWithSnapshot(path: String) {
        if (mediaPlayer.isPlaying) mediaPlayer.pause()
        // The bitmap scaling and PNG write run off the main thread, and the editing call is then
        // posted back to the UI thread.
        Thread(Runnable {
            // The snapshot of fl_video_edit contains whatever was drawn on it, including graffiti
            // and stickers.
            var viewBitmap = ImageUtils.getViewBitmap(fl_video_edit)
            val matrix = Matrix()
            // Scales the snapshot to the video's stored size. For example, a 540x960 view for a
            // 1080x1920 video gives a scale of 2.0 on both axes.
            val scaleWidth = 1.0f * mediaModel.width / viewBitmap.width
            val scaleHeight = 1.0f * mediaModel.height / viewBitmap.height
            matrix.postScale(scaleWidth, scaleHeight)
            viewBitmap =
                    Bitmap.createBitmap(
                        viewBitmap,
                        0,
                        0,
                        viewBitmap.width,
                        viewBitmap.height,
                        matrix,
                        true
                    )
            // The name is based on the current time in milliseconds, so repeated exports write
            // separate PNG files.
            val overlayImgPath = App.getContext().getImageDir() + System.currentTimeMillis() + ".png"
            FileOutputStream(File(overlayImgPath))
                .use {
                    viewBitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            runOnUiThread {
                // The PNG is passed to a() at 0,0 with the video's full size, and the slider range
                // is passed to b() as a start second and a length, as in exportVideo.
                b_2(path)
                    .apply {
                        a(
                            VideoHandle.a(overlayImgPath, 0, 0, mediaModel.width, mediaModel.height, false)
                        )
                        b(
                            (video_crop_seek_bar.leftSlideSecond / 1000f),
                            (video_crop_seek_bar.rightSlideSecond / 1000f) - (video_crop_seek_bar.leftSlideSecond / 1000f)
                        )
                    }
                    .run {
                        val videoOutputPath = "${App.getContext().getVideoDir()}/video_${FileNameUtils.createFileName()}.mp4"
                        EpEditor.a(this, EpEditor.b_2(videoOutputPath), object : c_2 {
                            override fun onSuccess() {
                                // Only intermediate inputs are deleted here; the trimmed result
                                // then goes to exportVideo, which may still crop it.
                                if (path != mediaModel.path) FileUtils.deleteFile(path)
                                runOnUiThread {
                                    exportVideo(videoOutputPath)
                                }
                            }

                            override fun onProgress(progress: Float) {}

                            // On failure, the output is deleted and the loading dialog is closed;
                            // processing stops here and exportVideo is not reached.
                            override fun a() {
                                FileUtils.deleteFile(videoOutputPath)
                                runOnUiThread {
                                    dismissLoading()
                                    Toast.makeText(this@EditvedioActivity, "视频优化失败！", Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                    }
            }
        })
            .start()
    }

    /**
     * 开始视频处理，如果有滤镜则进行滤镜处理，没有直接跳过滤镜处理，提高处理速度
     */
    fun startProcessing() {
        // The dialog stays up until exportVideo or one of the failure callbacks dismisses it.
        showLoading()
        // The filter pass runs only when needsFilter is true; otherwise the source path goes
        // straight to chooseProcessing.
        if (needsFilter)
            applyFilter(mediaModel.path)
        else
            chooseProcessing(mediaModel.path)
    }

    /**
     * True means the next button press casts videoPath; it is set to false by any tab change and
     * back to true when exportVideo finishes without cropping.
     */
    private var pendingCast = true

    /**TpActivity 页面进行投屏*/
    override fun onAdClosed() {
        super.onAdClosed()
        // The cast screen receives the path of the current file with "curitemtype" set to 2.
        if (pendingCast)
            startActivity<TpActivity>("path" to videoPath, "curitemtype" to 2)
        else
            startProcessing()
    }

    /**
     * Back first closes an open tab panel through its checkbox listener, and leaves the screen
     * only when no panel is open.
     */
    override fun doOnBackPressed() {
        if (activeTabBox != null) {
            activeTabBox?.isChecked = false
        } else {
            super.doOnBackPressed()
        }
    }

    /**
     * The position is saved before pausing so onResume can continue from the same frame.
     */
    override fun onPause() {
        playPosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) mediaPlayer.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Playback always restarts on resume, and the tick loop that updates the time label is
        // restarted with it.
        mediaPlayer.seekTo(playPosition)
        mediaPlayer.start()
        playbackHandler.tick()
    }

    override fun isDarkStatusText(): Boolean {
        return false
    }

    /**
     * y() is called on the composer if one was created, then the player is released before the
     * activity is torn down.
     */
    override fun onDestroy() {
        videoComposer?.y()
        mediaPlayer.release()
        super.onDestroy()
    }
}
