/*
 * Provides a drawing screen built around the editable image view biv_picture_edit. Toolbar buttons
 * switch it between pen, eraser and text-sticker modes, and a color strip sets the pen color.
 * Images are decoded on a worker thread and passed back on the UI thread; init starts with a blank
 * white canvas. Saving writes the image, has the file scanned, stores the path in savedPath and
 * reloads the saved file onto the canvas. The last button, qib_tp, opens TpActivity only after a
 * save has filled savedPath.
 */
package com.lornerel.app.simpledlna.activity

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.InputType
import android.text.TextUtils
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.a
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.l0.m
import com.muzhi.camerasdk.library.utils.PhotoUtils
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.ad.AdActivity
import com.lornerel.app.simpledlna.adapter.PaintAdapter
import com.lornerel.app.simpledlna.util.FileUtils
import com.lornerel.app.simpledlna.util.MediaUtils
import com.lornerel.app.simpledlna.util.PickerStyleUtils
import com.lornerel.app.simpledlna.util.permission.MyPermissionsUtils
import kotlinx.android.synthetic.main.activity_pan.*
import org.jetbrains.anko.startActivity

class PanActivity : AdActivity() {

    /**
     * Empty until the first successful save; qib_tp checks it before starting TpActivity.
     */
    private var savedPath = ""
    override fun getLayoutId(): Int = R.layout.activity_pan

    private fun finishPaint() {
        biv_picture_edit.surePaint()
        biv_picture_edit.isPaint(false)
    }

    /**
     * Turns the eraser off first, so picking a color always goes back to drawing, and the stroke
     * width is fixed at 10.
     */
    private fun setPaintColor(color: Int) {
        setEraser(false)
        biv_picture_edit.updatePaintView(color, 10f)
    }

    /**
     * Twelve entries; the last one, TRANSPARENT, is never used as a paint color, because its slot
     * opens the custom picker instead.
     */
    private fun getPaintColors(): ArrayList<Int> {
        return arrayListOf(
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW,
            Color.CYAN,
            Color.MAGENTA,
            Color.BLACK,
            Color.DKGRAY,
            Color.GRAY,
            Color.LTGRAY,
            Color.WHITE,
            Color.TRANSPARENT
        )
    }

    private fun initColorPalette() {
        val paintAdapter = PaintAdapter(getPaintColors())
        // With 12 items, itemCount - 1 is 11: positions 0 to 10 set their color directly, and
        // position 11 opens the picker, whose chosen color also goes through setPaintColor.
        paintAdapter.setOnItemClickListener { adapter, view, position ->
            if (position != paintAdapter.itemCount - 1) {
                paintAdapter.getItem(position)?.let { setPaintColor(it) }
            } else {
                // the last item opens a custom color picker
                val builder = top.defaults.colorpicker.d_2.d_3(this)
                builder.m(Color.RED)
                builder.l(true)
                builder.n("选择")
                builder.k("取消")
                builder.o(true)
                builder.p(false)
                builder.j().g(object : top.defaults.colorpicker.d_2.e_2 {
                    override fun b(color: Int) {
                        setPaintColor(color)
                    }
                })
            }
        }

        rv.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        rv.adapter = paintAdapter
    }

    private fun setEraser(enabled: Boolean) {
        biv_picture_edit.setEraser(enabled)
    }

    /**
     * An empty path leaves the 800x800 white bitmap as a blank canvas; a non-empty path replaces
     * it with the bitmap decoded from that file. The view is updated inside runOnUiThread because
     * views may only be touched on the main thread.
     */
    private fun loadBitmap(path: String) {
        showLoading("")
        Thread(Runnable {
            var bitmap: Bitmap? =
                Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            if (!TextUtils.isEmpty(path)) {
                bitmap = PhotoUtils.getBitmap(path)
            }
            runOnUiThread {
                hideLoading()
                biv_picture_edit.setImage(bitmap)
            }
        }).start()

    }

    /**
     * Stateless, so one shared instance serves as the cancel action for every dialog.
     */
    private object DismissListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog?, index: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * Input is trimmed, and blank text keeps the dialog open with a toast. Otherwise paint and
     * crop modes are turned off, the text is added as a sticker in the given color, and the dialog
     * closes.
     */
    private fun showTextInputDialog(color: Int) {
        QMUIDialog.EditTextDialogBuilder(mActivity).apply {
            setPlaceholder("请输入内容")
            setInputType(InputType.TYPE_CLASS_TEXT)
            addAction("取消", DismissListener)
            addAction("确定", object : QMUIDialogAction.ActionListener {
                override fun onClick(dialog: QMUIDialog, index: Int) {
                    val text = editText.text.toString()
                    val trim = text.trim()
                    if (trim.isNotEmpty()) {
                        biv_picture_edit.isPaint(false)
                        biv_picture_edit.isCrop(false)
                        biv_picture_edit.addTextSticker(trim, color)
                        dialog.dismiss()
                    } else {
                        Toast.makeText(mActivity, "请输入内容", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }.show()
    }

    override fun init() {
        topBar.setTitle("画图")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.addRightTextButton("保存", R.id.topbar_right_save).setOnClickListener {
            MyPermissionsUtils.requestPermissionsInActivity(
                mActivity, "用于保存所画的图片", object : MyPermissionsUtils.PermissionCallback {
                    override fun onPermissionGranted() {
                        // save returns the written file's path, which is handed to
                        // MediaUtils.scanFile, kept for qib_tp and loaded back onto the canvas.
                        val path = biv_picture_edit.save()
                        MediaUtils.scanFile(mActivity, path)
                        Toast.makeText(this@PanActivity, "保存成功！", Toast.LENGTH_SHORT).show()
                        savedPath = path
                        loadBitmap(path)
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }
        // The screen opens in paint mode with cropping off, matching the state set by the pen
        // button.
        biv_picture_edit.isPaint(true)
        biv_picture_edit.isCrop(false)
        qib_pic.setOnClickListener {
            val selectionModel = PictureSelector.create(this).g(a.w())
            selectionModel.b(PickerStyleUtils.getStyle())
            selectionModel.a(object : m<LocalMedia> {
                override fun a(selectList: MutableList<LocalMedia>) {
                    val path =
                        FileUtils.getPath(selectList[0])
                    loadBitmap(path)
                }

                override fun onCancel() {

                }
            })
        }
        qib_pan.setOnClickListener {
            setEraser(false)
            biv_picture_edit.isPaint(true)
            biv_picture_edit.isCrop(false)
        }
        qib_text.setOnClickListener {
            // Calls surePaint and leaves paint mode before the text dialog opens, so drawing stops
            // while a sticker is added; stickers always use the black resource color.
            finishPaint()
            showTextInputDialog(getColor(R.color.black))
        }
        loadBitmap("")
        qib_xpc.setOnClickListener {
            // Same mode switches as the pen button, except that the eraser is on.
            setEraser(true)
            biv_picture_edit.isPaint(true)
            biv_picture_edit.isCrop(false)
        }

        initColorPalette()

        qib_tp.setOnClickListener {
            if (!TextUtils.isEmpty(savedPath)) {
                // Passes the last saved file's path and an item type of 1 to TpActivity.
                startActivity<TpActivity>("path" to savedPath, "curitemtype" to 1)
            } else {
                Toast.makeText(this, "您还未保存任何操作", Toast.LENGTH_SHORT).show()
            }
        }
    }


}
