/*
 * Hosts a picture editor. It takes a file path from the launching intent and decodes it off the
 * main thread into a BeautifyImageView. Two buttons swap a sticker panel or a colour panel into
 * one shared frame. Saving locks the view's paint, crop and sticker modes, writes the image, has
 * MediaUtils scan the file and returns its path to the caller. Leaving goes through a confirmation
 * dialog first. addSticker, showTextInputDialog and hideStickerLayout are public, so other code
 * can act on the image and the panel frame.
 */
package com.lornerel.app.simpledlna.activity

import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.agufen.camera.fragment.SelectcolorFragment
import com.agufen.camera.fragment.StickersFragment
import com.muzhi.camerasdk.library.utils.PhotoUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.ad.AdActivity
import com.lornerel.app.simpledlna.base.BaseFragment
import com.lornerel.app.simpledlna.util.MediaUtils
import com.lornerel.app.simpledlna.view.BeautifyImageView

class PiceditActivity : AdActivity() {

    private var stickersFragment: StickersFragment? = null
    private var selectColorFragment: SelectcolorFragment? = null
    private var currentFragment: BaseFragment? = null
    private lateinit var picturePath: String

    override fun getLayoutId(): Int {
        return R.layout.activity_picedit
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("图片")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        // Saving first switches off paint and crop and locks stickers, and only then calls save().
        // The returned path is media-scanned and put into the result intent under "path".
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightTextButton("保存", R.id.topbar_right_save).setOnClickListener {
            findViewById<BeautifyImageView>(R.id.biv_picture_edit).isPaint(false)
            findViewById<BeautifyImageView>(R.id.biv_picture_edit).isCrop(false)
            findViewById<BeautifyImageView>(R.id.biv_picture_edit).stickerLocked(true)
            val path = findViewById<BeautifyImageView>(R.id.biv_picture_edit).save()
            MediaUtils.scanFile(this@PiceditActivity, path)
            Toast.makeText(this@PiceditActivity, "保存成功！", Toast.LENGTH_SHORT).show()
            val intent = Intent()
            //把返回数据存入Intent
            intent.putExtra("path", path)
            //设置返回数据
            this@PiceditActivity.setResult(RESULT_CANCELED, intent)
            finish()
        }
        // A missing or empty "picturePath" closes the screen at once. picturePath then stays
        // unassigned, so nothing after this return may read it.
        val stringExtra = intent.getStringExtra("picturePath")
        if (stringExtra.isNullOrEmpty()) {
            finish()
            return
        }
        picturePath = stringExtra
        setupEditButtons()
        showLoading("")
        // Decoding runs on a plain background thread. The bitmap reaches the view, and the loading
        // indicator is hidden, only on the UI thread.
        Thread {
            val bitmap = PhotoUtils.getBitmap(picturePath)
            runOnUiThread {
                hideLoading()
                findViewById<BeautifyImageView>(R.id.biv_picture_edit).setImage(bitmap)
            }
        }.start()
    }

    /**
     * Replaces the exit prompt with its own dialog. Cancel only dismisses it, while confirm
     * dismisses it and then hands over to the parent's exit handling through callSuperConfirmExit.
     */
    override fun showExitConfirmDialog() {
        val builder = QMUIDialog.MessageDialogBuilder(this)
        builder.setMessage("确认退出图片编辑？")
        builder.addAction("取消", DismissDialogListener)
        builder.addAction("确定") { dialog, _ ->
            dialog.dismiss()
            callSuperConfirmExit()
        }
        builder.show()
    }

    private fun callSuperConfirmExit() {
        // 调用父类方法
        super.showExitConfirmDialog()
    }

    /**
     * Each button creates its panel lazily on first tap and reuses it afterwards. Both also switch
     * off paint and crop mode on the image.
     */
    private fun setupEditButtons() {
        findViewById<QMUIAlphaImageButton>(R.id.cb_picture_edit3).setOnClickListener {
            if (stickersFragment == null) {
                stickersFragment = StickersFragment()
            }
            showFragment(stickersFragment!!)
            findViewById<BeautifyImageView>(R.id.biv_picture_edit).isPaint(false)
            findViewById<BeautifyImageView>(R.id.biv_picture_edit).isCrop(false)
        }

        findViewById<QMUIAlphaImageButton>(R.id.cb_picture_edit1).setOnClickListener {
            if (selectColorFragment == null) {
                selectColorFragment = SelectcolorFragment()
            }
            showFragment(selectColorFragment!!)
            findViewById<BeautifyImageView>(R.id.biv_picture_edit).isPaint(false)
            findViewById<BeautifyImageView>(R.id.biv_picture_edit).isCrop(false)
        }
    }

    /**
     * Adds the fragment on first use, or shows it again if already added. It then hides whichever
     * panel was current and records the new one; picking the current panel again just shows it.
     */
    private fun showFragment(fragment: BaseFragment) {
        val fragmentTransaction = this.supportFragmentManager.beginTransaction()
        if (fragment.isAdded) {
            fragmentTransaction.show(fragment)
        } else {
            fragmentTransaction.add(R.id.fl_picture_edit, fragment)
        }
        if (null != currentFragment && currentFragment != fragment) {
            fragmentTransaction.hide(currentFragment!!)
        }
        currentFragment = fragment
        fragmentTransaction.commit()
        // The commit is asynchronous. The shared container becomes visible 100 ms later, and
        // hideStickerLayout is what hides it again.
        findViewById<FrameLayout>(R.id.fl_picture_edit).postDelayed({
            findViewById<FrameLayout>(R.id.fl_picture_edit).visibility = View.VISIBLE
        }, 100)
    }

    fun addSticker(stickerId: Int) {
        findViewById<BeautifyImageView>(R.id.biv_picture_edit).addSticker(stickerId)
    }

    fun hideStickerLayout() {
        findViewById<FrameLayout>(R.id.fl_picture_edit).visibility = View.GONE
    }

    /**
     * Asks for text in a dialog. Trimmed non-empty input becomes a text sticker in the given
     * colour and closes both the dialog and the panel; blank input keeps the dialog open and shows
     * a toast.
     */
    fun showTextInputDialog(color: Int) {
        val builder = QMUIDialog.EditTextDialogBuilder(mActivity)
        builder.setPlaceholder("请输入内容")
        builder.setInputType(InputType.TYPE_CLASS_TEXT)
        builder.addAction("取消", CancelDialogListener)
        builder.addAction("确定") { dialog, _ ->
            val content = builder.editText.text.toString().trim()
            if (content.isNotEmpty()) {
                findViewById<BeautifyImageView>(R.id.biv_picture_edit).addTextSticker(content, color)
                dialog.dismiss()
                hideStickerLayout()
            } else {
                Toast.makeText(mActivity, "请输入内容", Toast.LENGTH_SHORT).show()
            }
        }
        builder.show()
    }
}
