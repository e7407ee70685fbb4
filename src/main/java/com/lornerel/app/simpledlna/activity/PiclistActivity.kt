/*
 * Lists the pictures in the app's media directory and lets the user open, edit, rename or delete
 * each one, or show it through TpActivity. loadLocalPictures fills mediaList and hands that same
 * list to the adapter, so a clicked position indexes mediaList directly. It runs from init, from
 * onResume, after a delete and after a storage grant. Both add buttons pick an image, copy it into
 * the media directory and open PiceditActivity on the copy. The ontpClick action stores the path
 * in curUrl and shows an ad, and onAdCompleted then starts TpActivity with that path.
 */
package com.lornerel.app.simpledlna.activity

import android.Manifest
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import b.e.a.f0

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.e0
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.l0.m
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.lornerel.app.simpledlna.App
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.ad.AdActivity
import com.lornerel.app.simpledlna.adapter.PicAdpter
import com.lornerel.app.simpledlna.entity.MediaModel
import com.lornerel.app.simpledlna.util.FileNameUtils
import com.lornerel.app.simpledlna.util.FileUtils
import com.lornerel.app.simpledlna.util.MediaUtils
import com.lornerel.app.simpledlna.util.PickerStyleUtils
import com.lornerel.app.simpledlna.util.permission.MyPermissionsUtils
import com.lornerel.app.simpledlna.view.EditDialog

import org.jetbrains.anko.startActivity

class PiclistActivity : AdActivity() {
    /**
     * Style resource passed to create() for both the rename dialog and the delete dialog.
     */
    private val themeResId = R.style.CustomDialog
    /**
     * Starts with an empty list; each load replaces its data through setNewInstance.
     */
    val adapter =  PicAdpter(ArrayList())
    /**
     * Backing list for the position lookups in the click listeners. It is the same instance the
     * adapter displays, so an adapter position is also a valid index here.
     */
    var mediaList: ArrayList<MediaModel> = arrayListOf()
    /**
     * Path of the picture chosen in ontpClick, read later by onAdCompleted.
     */
    private lateinit var curUrl: String

    override fun getLayoutId(): Int {
        return R.layout.activity_piclist
    }
    /**
     * Only the R.id.empty view follows the item count. The picker empty view is hidden in both
     * branches, so a finished load also clears the permission prompt or the loading state.
     */
    private fun updateEmptyState() {
        if (adapter.itemCount > 0) {
            findViewById<View>(R.id.empty).visibility = View.GONE
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).hide()
        } else {
            findViewById<View>(R.id.empty).visibility = View.VISIBLE
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).hide()
        }
    }
    /**
     * Runs when the ad finishes and opens TpActivity on the picture chosen in ontpClick, with
     * curitemtype 1; an empty path starts nothing.
     */
    override fun onAdCompleted() {
        super.onAdCompleted()
        if (!TextUtils.isEmpty(curUrl)) {
            startActivity<TpActivity>("path" to curUrl, "curitemtype" to 1)
        }
    }
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("图片")
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightImageButton(R.mipmap.add, R.id.topbar_right_save).setOnClickListener {
            // The top-bar add button and the qib_cz button run the same flow: request storage and
            // camera access, then open the picker from onPermissionGranted.
            MyPermissionsUtils.requestPermissionsInActivity(
                mActivity,
                "用于拍摄图片进行创作保存或投屏",
                object : MyPermissionsUtils.PermissionCallback {
                    override fun onPermissionGranted() {
                        val selectionModel: e0 = com.luck.picture.lib.PictureSelector.create(this@PiclistActivity).f(com.luck.picture.lib.config.a.w())
                        selectionModel.b(PickerStyleUtils.getStyle())
                        selectionModel.a(object : m<LocalMedia> {
                                override fun a(result: MutableList<LocalMedia>) {
                                    // Only the first entry of the result is used, so any other
                                    // selected items are ignored.
                                    val sourcePath = FileUtils.getPath(result[0])
                                    // The copy gets a generated name inside the media directory
                                    // that loadLocalPictures reads, so it appears in this list on
                                    // the next reload, such as onResume after the editor closes.
                                    val cropPath = App.getContext().getMediaDir() + "/" + FileNameUtils.createFileName()
                                    FileUtils.copyFile(sourcePath, cropPath)
                                    MediaUtils.scanFile(
                                        mActivity,
                                        cropPath
                                    )
                                    // The editor receives the path of the copy, not the picked
                                    // source path.
                                    startActivity<PiceditActivity>("picturePath" to cropPath)
                                }
                                override fun onCancel() {

                                }
                            })
                    }
                },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
            )

        }
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(mActivity)
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
        // Initial load; onResume loads the list again each time the screen returns to the
        // foreground.
        loadLocalPictures()
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // Opens the editor directly on the tapped file in the media directory, with no
                // copy made first.
                startActivity<PiceditActivity>("picturePath" to mediaList[position].path)
            }
        })
        // Registers item_bottom so that taps on it reach the child-click listener below, which
        // opens the action dialog for that row.
        adapter.addChildClickViewIds(R.id.item_bottom)
        adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // EditDialog offers three actions for the row at position: ontpClick goes through
                // an ad to TpActivity, oncmmClick opens a rename input, and ondelClick asks for
                // confirmation before deleting.
                val editDialog =
                    EditDialog(mActivity, object :
                        EditDialog.OnClickBottomListener {
                        override fun ontpClick() {
                            // curUrl is lateinit and onAdCompleted reads it, so it is assigned
                            // here before the player page is requested.
                            curUrl = mediaList[position].path
                            showAd()
                        }

                        override fun oncmmClick() {
                            val builder = QMUIDialog.EditTextDialogBuilder(mActivity)
                            builder.setTitle("重命名")
                            builder.setSkinManager(
                                QMUISkinManager.defaultInstance(
                                    mActivity
                                )
                            )
                            builder.setPlaceholder("在此输入新名称")
                            builder.setInputType(InputType.TYPE_CLASS_TEXT)
                            builder.addAction("取消", CancelDismissListener)
                            builder.addAction("确定", object : QMUIDialogAction.ActionListener {
                                override fun onClick(dialog: QMUIDialog, index: Int) {
                                    val text = builder.editText.text
                                    // A non-empty entry is echoed in a toast and closes the
                                    // dialog. Empty input leaves the dialog open and shows a
                                    // reminder, so the user can type again.
                                    if (null != text && text.length > 0) {
                                        Toast.makeText(
                                            this@PiclistActivity,
                                            "新名称: " + text,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        dialog.dismiss()
                                    } else {
                                        Toast.makeText(
                                            this@PiclistActivity,
                                            "请填入新名称",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            })
                            builder.create(themeResId)
                                .show()
                        }

                        override fun ondelClick() {
                            val builder =
                                QMUIDialog.MessageDialogBuilder(mActivity)
                            builder.setTitle("删除")
                            builder.setMessage("确定要删除吗？")
                            builder.setSkinManager(
                                QMUISkinManager.defaultInstance(
                                    mActivity
                                )
                            )
                            builder.addAction("取消", CancelDeleteListener)
                            // The confirming button is added with ACTION_PROP_NEGATIVE, unlike the
                            // plain Cancel action.
                            builder.addAction(0, "删除", QMUIDialogAction.ACTION_PROP_NEGATIVE, object : QMUIDialogAction.ActionListener {
                                override fun onClick(dialog: QMUIDialog, index: Int) {
                                    // Uses the position captured from the item_bottom tap that
                                    // opened this dialog.
                                    val item = mediaList[position]
                                    FileUtils.deleteFile(item.path)
                                    Toast.makeText(
                                        this@PiclistActivity,
                                        "删除成功",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // Reloading rebuilds mediaList and the adapter from the
                                    // directory, so the removed file drops out and later positions
                                    // realign with the new list.
                                    loadLocalPictures()
                                    dialog.dismiss()
                                }
                            })
                            builder
                                .create(themeResId)
                                .show()
                        }
                    })
                editDialog.show()
            }
        })
        findViewById<QMUIAlphaImageButton>(R.id.qib_cz).setOnClickListener {
            MyPermissionsUtils.requestPermissionsInActivity(
                mActivity,
                "用于拍摄图片进行创作保存或投屏",
                object : MyPermissionsUtils.PermissionCallback {
                    override fun onPermissionGranted() {
                        val selectionModel: e0 = com.luck.picture.lib.PictureSelector.create(this@PiclistActivity).f(com.luck.picture.lib.config.a.w())
                        selectionModel.b(PickerStyleUtils.getStyle())
                        selectionModel.a(object : m<LocalMedia> {
                                override fun a(result: MutableList<LocalMedia>) {
                                    val sourcePath = FileUtils.getPath(result[0])
                                    val cropPath = App.getContext().getMediaDir() + "/" + FileNameUtils.createFileName()
                                    FileUtils.copyFile(sourcePath, cropPath)
                                    MediaUtils.scanFile(
                                        mActivity,
                                        cropPath
                                    )
                                    startActivity<PiceditActivity>("picturePath" to cropPath)
                                }
                                override fun onCancel() {

                                }
                            })
                    }
                },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
            )

        }

    }

    /**
     * Reloads on every return to this screen, so pictures saved through the picker and editor
     * appear without a manual refresh.
     */
    override fun onResume() {
        super.onResume()
        loadLocalPictures()
    }
    /**
     * If the check fails, the current list is left untouched and the permission prompt is shown
     * instead. Otherwise the media directory is listed and the results arrive in onLoaded.
     */
    private fun loadLocalPictures() {
        // 检查存储权限
        if (!f0.e(
                this@PiclistActivity,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        ) {
            requestStoragePermission()
            return
        }
        val app: App = App.getContext()
        // 加载媒体文件
        MediaUtils.loadMedia(
            this@PiclistActivity,
            app.getMediaDir(),
            false,
            object : MediaUtils.MediaLoadCallback {
                override fun onLoaded(mediaData: ArrayList<MediaModel>?) {
                    // mediaData must be non-null here, because !! throws on null.
                    mediaList = mediaData!!
                    // Passing the same instance as mediaList keeps the click positions and
                    // mediaList in step.
                    adapter.setNewInstance(mediaList)
                    updateEmptyState()
                }
            })
    }

    private fun requestStoragePermission() {
        // Shows the message with a 去授权 button instead of a loading state; the button's handler
        // requests the permission again.
        findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(
            false,
            "未授予访问存储权限，无法访问本地图片！",
            "",
            "去授权"
        ) {
            MyPermissionsUtils.requestPermissionsInActivity(
                this@PiclistActivity,
                "需要存储权限，用于加载本地图片",
                object : MyPermissionsUtils.PermissionCallback {
                    // Only a grant is handled: it switches the view to loading and retries the
                    // load, and updateEmptyState then hides the view. Without a grant, the prompt
                    // stays on screen.
                    override fun onPermissionGranted() {
                        findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(true)
                        loadLocalPictures()
                    }
                },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE

            )
        }
    }

}
