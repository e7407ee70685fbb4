/*
 * Lists the videos in the app's video directory and lets the user add, rename, delete or cast
 * them. loadLocalVideos fills `list` through MediaUtils and gives that list to the adapter. Row
 * clicks and the per-row EditDialog index into `list` by adapter position, so `list` and the
 * adapter must hold the same items in the same order. Adding a video asks for storage and camera
 * permissions, then opens a PictureSelector. The picked file is copied into the video directory
 * and opened in EditvedioActivity. Casting stores the row's path in curUrl and shows an ad, and
 * onAdCompleted then starts TpActivity with that path.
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
import com.lornerel.app.simpledlna.adapter.VedioAdpter
import com.lornerel.app.simpledlna.entity.MediaModel
import com.lornerel.app.simpledlna.util.FileNameUtils
import com.lornerel.app.simpledlna.util.FileUtils
import com.lornerel.app.simpledlna.util.MediaUtils
import com.lornerel.app.simpledlna.util.PickerStyleUtils
import com.lornerel.app.simpledlna.util.permission.MyPermissionsUtils
import com.lornerel.app.simpledlna.view.EditDialog
import org.jetbrains.anko.startActivity

class VediolistActivity : AdActivity() {

    /**
     * Dialog theme passed to create() for both the rename dialog and the delete dialog.
     */
    private var themeRes: Int = R.style.CustomDialog
    /**
     * Starts empty; loadLocalVideos swaps in its data through setNewInstance.
     */
    val videoAdapter = VedioAdpter(ArrayList())
    /**
     * Replaced as a whole on every load, and the same instance is given to the adapter, so click
     * positions index straight into it.
     */
    var list = ArrayList<MediaModel>()
    /**
     * Assigned only by the cast action, just before showAd(); onAdCompleted() reads it to pick the
     * video to cast.
     */
    private lateinit var curUrl: String

    override fun getLayoutId(): Int {
        return R.layout.activity_vediolist
    }

    /**
     * Shows the R.id.empty placeholder only when the adapter has no items. It hides
     * empty_picker_media in both branches, so a permission prompt or loading state left by
     * showPermissionDenied goes away once a load finishes.
     */
    private fun updateEmptyState() {
        if (videoAdapter.getItemCount() > 0) {
            findViewById<View>(R.id.empty).visibility = View.GONE
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).hide()
        } else {
            findViewById<View>(R.id.empty).visibility = View.VISIBLE
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).hide()
        }
    }

    /**
     * Loads only when f0.e(this, MANAGE_EXTERNAL_STORAGE) returns true; otherwise it shows the
     * permission prompt. The result callback replaces `list`, hands that same instance to the
     * adapter and then refreshes the empty state, in that order, so the item count checked is the
     * new one.
     */
    private fun loadLocalVideos() {
        if (f0.e(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            MediaUtils.loadVideos(this,App.getContext().getVideoDir(),object :MediaUtils.MediaLoadCallback{
                override fun onLoaded(result: ArrayList<MediaModel>) {
                    list = result
                    videoAdapter.setNewInstance(list)
                    updateEmptyState()
                }
            })
        } else {
            showPermissionDenied()
        }
    }

    /**
     * Shows a message with a "去授权" button in the empty view. Tapping it requests
     * MANAGE_EXTERNAL_STORAGE. On grant, show(true) replaces the prompt while loadLocalVideos runs
     * again, and updateEmptyState then hides the view.
     */
    private fun showPermissionDenied() {
        findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(
            false, "未授予访问存储权限，无法访问本地视频！", "", "去授权", object : View.OnClickListener {
                override fun onClick(v: View) {
                    // 触发权限申请
                    MyPermissionsUtils
                        .requestPermissionsInActivity(this@VediolistActivity,
                            "需要存储权限，用于加载本地视频",
                            object : MyPermissionsUtils.PermissionCallback {
                                override fun onPermissionGranted() {
                                    findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(true)
                                    loadLocalVideos()
                                }
                            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)

                }
            })
    }

    /**
     * Wires the top bar, the list and its click handlers, and the qib_cz button, then loads the
     * directory once.
     */
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("视频")
        // The right top-bar button asks for both MANAGE_EXTERNAL_STORAGE and CAMERA, and opens the
        // picker only after the grant callback.
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightImageButton(R.mipmap.add, R.id.topbar_right_save)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    MyPermissionsUtils
                        .requestPermissionsInActivity(mActivity,
                            "用于拍摄视频进行创作保存或投屏",
                            object : MyPermissionsUtils.PermissionCallback {
                                // Picker flow: copy the first picked item into the video
                                // directory, then open it in EditvedioActivity. Any further picked
                                // items are ignored.
                                override fun onPermissionGranted() {
                                    // Builds the selector from PictureSelector with the config
                                    // from com.luck.picture.lib.config.a.y() and the shared
                                    // PickerStyleUtils style. The callback's a receives the picked
                                    // list.
                                    val selectionMedia: e0 =
                                        com.luck.picture.lib.PictureSelector.create(this@VediolistActivity)
                                            .f(com.luck.picture.lib.config.a.y())
                                    selectionMedia.b(PickerStyleUtils.getStyle())
                                    selectionMedia.a(object : m<LocalMedia> {
                                        override fun a(result: List<LocalMedia>) {
                                            val path: String = FileUtils.getPath(result.get(0))
                                            // The copy gets a fresh name from
                                            // FileNameUtils.createFileName inside the video
                                            // directory, so the picked source file is left where
                                            // it was.
                                            var toPath: String = App.getContext().getVideoDir() + "/" + FileNameUtils.createFileName()
                                            FileUtils.copyFile(path, toPath)
                                            // The copy is passed to MediaUtils.scanFile right
                                            // after it is written, before the editor opens.
                                            MediaUtils.scanFile(mActivity, toPath)
                                            // The model points at the copy's path, but its
                                            // duration, width and height are taken from the picked
                                            // item.
                                            val mediaModel = MediaModel()
                                            mediaModel.setPath(toPath)
                                            result.get(0)?.let {
                                                mediaModel.setDuration(it.getDuration())
                                            }
                                            result.get(0)?.let {
                                                mediaModel.setWidth(it.getWidth())
                                            }
                                            result.get(0)?.let {
                                                mediaModel.setHeight(it.getHeight())
                                            }
                                            // EditvedioActivity reads the model under the key
                                            // "MediaModel", the same key the row click uses.
                                            startActivity<EditvedioActivity>("MediaModel" to mediaModel)
                                            // Reloads so the new copy is listed; onResume reloads
                                            // again when the editor returns.
                                            loadLocalVideos()

                                        }

                                        override fun onCancel() {}
                                    })
                                }
                            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

                }
            })

        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(mActivity)
        findViewById<RecyclerView>(R.id.rv).adapter = videoAdapter
        loadLocalVideos()
        // Opens the tapped row's model from `list` in EditvedioActivity.
        videoAdapter.setOnItemClickListener(object :OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                startActivity<EditvedioActivity>("MediaModel" to list[position])
            }
        })
        // Only taps on qib_kz reach the child click listener. That listener opens an EditDialog
        // offering rename, delete and cast for the row at `position`.
        videoAdapter.addChildClickViewIds(R.id.qib_kz)
        videoAdapter.setOnItemChildClickListener(object :OnItemChildClickListener{
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                EditDialog(mActivity,object : EditDialog.OnClickBottomListener {
                    override fun oncmmClick() {
                        // 重命名
                        var builder=QMUIDialog.EditTextDialogBuilder(mActivity)
                        builder.setTitle("重命名").setSkinManager(QMUISkinManager.defaultInstance(mActivity)).setPlaceholder("在此输入新名称")
                        .setInputType(InputType.TYPE_CLASS_TEXT)
                            .addAction("取消", RenameCancelListener)
                            .addAction(
                                "确定",
                                object :QMUIDialogAction.ActionListener{
                                    override fun onClick(
                                        dialog: QMUIDialog,
                                        index: Int
                                    ) {
                                        var text: CharSequence? = builder.editText.text
                                        // A non-empty entry is echoed in a toast and closes the
                                        // dialog. An empty or null entry leaves the dialog open
                                        // and asks for a name.
                                        if (text!=null&&text.length>0){
                                            Toast.makeText(this@VediolistActivity,
                                                "新名称: "+ text,Toast.LENGTH_SHORT).show()
                                            dialog.dismiss()
                                        } else {
                                            Toast.makeText(
                                                this@VediolistActivity,
                                                "请填入新名称",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }

                                    }

                                }
                            )
                        .create(themeRes)
                            .show()
                    }

                    override fun ondelClick() {
                        // Confirmation dialog whose delete action is marked ACTION_PROP_NEGATIVE;
                        // cancel only dismisses it.
                        QMUIDialog.MessageDialogBuilder(mActivity)
                            .setTitle("删除")
                            .setMessage("确定要删除吗？")
                            .setSkinManager(QMUISkinManager.defaultInstance(mActivity))
                            .addAction("取消", DeleteCancelListener)
                            .addAction(
                                0,
                                "删除",
                                QMUIDialogAction.ACTION_PROP_NEGATIVE,
                                object :QMUIDialogAction.ActionListener{
                                    override fun onClick(dialog: QMUIDialog, index: Int) {
                                        // `position` was captured when the row's button was
                                        // tapped, and `list` is read again when the deletion is
                                        // confirmed.
                                        var item=list[position]
                                        // After the file is deleted, loadLocalVideos rebuilds
                                        // `list`, the adapter and the empty state, so the removed
                                        // row disappears.
                                        FileUtils.deleteFile(item.getPath())
                                        Toast.makeText(this@VediolistActivity,
                                            "删除成功",Toast.LENGTH_SHORT).show()
                                        loadLocalVideos()
                                        dialog.dismiss()
                                    }

                                }
                            )
                            .create(themeRes)
                            .show()

                    }

                    override fun ontpClick() {
                        // 投屏
                        // Must be set before showAd(), because onAdCompleted() reads it
                        // afterwards.
                        curUrl=list[position].getPath()
                        showAd()

                    }
                }).show()
            }
        })


        // Same permission and picker flow as the top-bar button, but without the reload
        // afterwards. The list refreshes through onResume when EditvedioActivity returns.
        findViewById<QMUIAlphaImageButton>(R.id.qib_cz).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                MyPermissionsUtils
                    .requestPermissionsInActivity(mActivity,
                        "用于拍摄视频进行创作保存或投屏",
                        object : MyPermissionsUtils.PermissionCallback {
                            override fun onPermissionGranted() {
                                val selectionMedia: e0 =
                                    com.luck.picture.lib.PictureSelector.create(this@VediolistActivity)
                                        .f(com.luck.picture.lib.config.a.y())
                                selectionMedia.b(PickerStyleUtils.getStyle())
                                selectionMedia.a(object : m<LocalMedia> {
                                    override fun a(result: List<LocalMedia>) {
                                        val path: String = FileUtils.getPath(result.get(0))
                                        var toPath: String = App.getContext().getVideoDir() + "/" + FileNameUtils.createFileName()
                                        FileUtils.copyFile(path, toPath)
                                        MediaUtils.scanFile(mActivity, toPath)
                                        val mediaModel = MediaModel()
                                        mediaModel.setPath(toPath)
                                        result.get(0)?.let {
                                            mediaModel.setDuration(it.getDuration())
                                        }
                                        result.get(0)?.let {
                                            mediaModel.setWidth(it.getWidth())
                                        }
                                        result.get(0)?.let {
                                            mediaModel.setHeight(it.getHeight())
                                        }
                                        startActivity<EditvedioActivity>("MediaModel" to mediaModel)

                                    }

                                    override fun onCancel() {}
                                })
                            }
                        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
            }
        })
    }

    /**
     * Runs super first, then starts TpActivity with the stored path and curitemtype 2. An empty
     * curUrl starts nothing.
     */
    override fun onAdCompleted() {
        super.onAdCompleted()
        if (!TextUtils.isEmpty(curUrl)) {
            startActivity<TpActivity>(
                "path" to  curUrl,
                "curitemtype" to 2
            )
        }
    }

    /**
     * Reloads on every resume, so copies, edits and deletions made in other screens show up on
     * return.
     */
    override fun onResume() {
        super.onResume()
        loadLocalVideos()
    }



}
