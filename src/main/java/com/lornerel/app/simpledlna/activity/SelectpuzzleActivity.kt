/*
 * Lets the user pick local images into an ordered selection and splice them into one picture saved
 * to storage. Tapping a grid item appends its MediaModel to selectedMedia, which the horizontal
 * strip shows; an item's delete button removes it by position. Save first asks for storage
 * permission. It then builds a row or a column of scaled ImageViews on a worker thread and adds
 * them on the UI thread. After a 500 ms delay it captures that container as a bitmap, saves it and
 * opens PiceditActivity with the saved path. horizontalSplice, set by the two text buttons, picks
 * both the build path and the container that is captured.
 */
package com.lornerel.app.simpledlna.activity

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import b.e.a.f0

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.muzhi.camerasdk.library.utils.PhotoUtils
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.ad.AdActivity
import com.lornerel.app.simpledlna.adapter.Pic_adpter
import com.lornerel.app.simpledlna.adapter.SelectpicAdapter
import com.lornerel.app.simpledlna.entity.MediaModel
import com.lornerel.app.simpledlna.util.ImageUtils
import com.lornerel.app.simpledlna.util.MediaUtils
import com.lornerel.app.simpledlna.util.ScreenUtils
import com.lornerel.app.simpledlna.util.permission.MyPermissionsUtils
import com.lornerel.app.simpledlna.view.DividerItemDecoration

import java.util.ArrayList
import java.util.HashMap

import org.jetbrains.anko.startActivity

class SelectpuzzleActivity : AdActivity() {
    /**
     * Ordered selection shared by selectedAdapter and both splice methods, so the strip order is
     * the splice order.
     */
    private var selectedMedia = ArrayList<MediaModel>()
    /**
     * Replaced by the loaded list in loadLocalPics; picAdapter starts out with this empty list.
     */
    private var mediaList = ArrayList<MediaModel>()
    private var picAdapter = Pic_adpter(mediaList)
    private var selectedAdapter = SelectpicAdapter(selectedMedia)
    /**
     * True builds a row in ll_hsplicing; false builds a column in ll_ssplicing.
     */
    private  var horizontalSplice = true

//    拼图
private fun fillVerticalSplice(){
    // Clearing first keeps images from an earlier save from staying in the column.
    findViewCached<LinearLayout>(R.id.ll_ssplicing).removeAllViews()
    showLoading("")
    Thread{
       // Every image gets half the screen width and keeps its aspect ratio. With a 1080 px screen,
       // imageWidth = 540, and a 2160x1440 bitmap is scaled by 0.25 to 540x360.
       val imageWidth =  ScreenUtils.getScreenWidth(this)/2f
        for ( model in selectedMedia){
            val bitmap = PhotoUtils.getBitmap(model.path)
            val imageView = ImageView(this)
            // The width is fixed and the height is WRAP_CONTENT, so each view takes the scaled
            // bitmap's height.
            imageView.layoutParams = LinearLayout.LayoutParams(imageWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            val scale =imageWidth /  bitmap.width
            val matrix = Matrix().apply {postScale(scale, scale) }
            imageView.setImageBitmap(
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix,true)
            )

            // Views are created on the worker thread but added only on the UI thread; the posts
            // run in order, so the column follows the selection order.
            runOnUiThread {
                findViewCached<LinearLayout>(R.id.ll_ssplicing).addView(imageView)
            }
        }
        // This post is queued after every addView post, so the delayed capture starts only after
        // all images are in the container and it has had 500 ms to lay them out.
        runOnUiThread {
            findViewCached<QMUITopBarLayout>(R.id.topBar).postDelayed({
                saveSplicedImage()
            }, 500)


        }
    }.start()
}

    override fun init() {
        findViewCached<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener{finish()}
        findViewCached<QMUITopBarLayout>(R.id.topBar).setTitle("拼图")
        findViewCached<QMUITopBarLayout>(R.id.topBar).addRightTextButton("保存",R.id.topbar_right_save).setOnClickListener {

            // Only the grant case is handled here; a granted request starts the splice chosen by
            // horizontalSplice.
            MyPermissionsUtils.requestPermissionsInActivity(mActivity, "用于保存拼图到本地", object : MyPermissionsUtils.PermissionCallback{
                override fun onPermissionGranted() {
                    if (horizontalSplice){
                        fillHorizontalSplice()
                    }else{
                        fillVerticalSplice()
                    }
                }
            },Manifest.permission.MANAGE_EXTERNAL_STORAGE)


        }
        findViewCached<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(this,3)
        findViewCached<RecyclerView>(R.id.rv).adapter = picAdapter

        findViewCached<RecyclerView>(R.id.rv_select).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        findViewCached<RecyclerView>(R.id.rv_select).adapter = selectedAdapter
        // Registering item_delete makes taps on that child view reach the listener below.
        selectedAdapter.addChildClickViewIds(R.id.item_delete)
        selectedAdapter.setOnItemChildClickListener(object :OnItemChildClickListener{
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                    // position indexes selectedMedia, which backs selectedAdapter; the whole strip
                    // is then refreshed.
                    selectedMedia.removeAt(position)
                selectedAdapter.notifyDataSetChanged()

            }

        })
        picAdapter.setOnItemClickListener(object : OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

                // Nothing prevents duplicates, so an image tapped twice appears twice in the
                // splice. mediaList is read at click time, so the index refers to the list the
                // adapter currently shows.
                selectedMedia.add(mediaList[position])
                selectedAdapter.notifyDataSetChanged()
                // Scrolls the strip to the item that was just appended at the end.
                findViewCached<RecyclerView>(R.id.rv_select).scrollToPosition(selectedMedia.size - 1)

            }
        })

        // Adds 7 dp of white spacing between strip items, using a color from the ad SDK's
        // resources.
        findViewCached<RecyclerView>(R.id.rv_select).addItemDecoration(DividerItemDecoration(mActivity,1, ScreenUtils.dp2px(mActivity,7f), ContextCompat.getColor(mContext, com.bytedance.sdk.openadsdk.R.color.white)))
        loadLocalPics()

        // tv_zxpt selects the vertical splice and tv_hxpt selects the horizontal one; the selected
        // label turns white and the other turns gray.
        findViewCached<TextView>(R.id.tv_zxpt).setOnClickListener {
            horizontalSplice = false
            findViewCached<TextView>(R.id.tv_zxpt).setTextColor(getColor(R.color.white))
            findViewCached<TextView>(R.id.tv_hxpt).setTextColor(getColor(R.color.gray))
        }
        findViewCached<TextView>(R.id.tv_hxpt).setOnClickListener {

            horizontalSplice = true
            findViewCached<TextView>(R.id.tv_zxpt).setTextColor(getColor(R.color.gray))
            findViewCached<TextView>(R.id.tv_hxpt).setTextColor(getColor(R.color.white))
        }


    }

    private fun loadLocalPics() {
        // When this check passes, images load; otherwise the empty view offers a permission
        // request.
        if (f0.e(this,Manifest.permission.MANAGE_EXTERNAL_STORAGE)){

            MediaUtils.loadLocalImages(this) {

                findViewCached<QMUIEmptyView>(R.id.empty_picker_media).hide()
                // Reassigning the field keeps onItemClick indexing the same list that picAdapter
                // was just given.
                mediaList = it
                picAdapter.setNewInstance(mediaList)
            }
        }else{
            showPermissionRequest()

        }
    }

    private fun showPermissionRequest() {

        // The empty view's button starts the permission request; this method only shows the
        // prompt.
        findViewCached<QMUIEmptyView>(R.id.empty_picker_media).show(false,"未授予访问存储权限，无法访问本地图片！","", "去授权") {
            MyPermissionsUtils.requestPermissionsInActivity(this, "用于加载图片,进行拼图保存到本地。", object : MyPermissionsUtils.PermissionCallback{
                override fun onPermissionGranted() {
                    findViewCached<QMUIEmptyView>(R.id.empty_picker_media).hide()

                    // Re-runs the same check, so images load only if it now passes; otherwise the
                    // prompt is shown again.
                    loadLocalPics()
                }
            },Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_selectpuzzle

    override fun onSetupReady() {
        super.onSetupReady()

        loadLocalPics()

    }

//横向拼图
    private fun fillHorizontalSplice(){
        // Mirrors fillVerticalSplice with height and width swapped, building a row instead of a
        // column.
        findViewCached<LinearLayout>(R.id.ll_hsplicing).removeAllViews()
        showLoading("")
        Thread{
            // Every image gets a third of the screen height and keeps its aspect ratio. With a
            // 2400 px screen, imageHeight = 800, and a 1200x1600 bitmap is scaled by 0.5 to 600x800.
            val imageHeight = ScreenUtils.getScreenHeight(this)/3f
            for ( model in selectedMedia){
                val bitmap = PhotoUtils.getBitmap(model.path)
                val imageView = ImageView(this)
                // The height is fixed and the width is WRAP_CONTENT, so each view takes the scaled
                // bitmap's width.
                imageView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,imageHeight.toInt())
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                val scale =imageHeight /  bitmap.height
                val matrix = Matrix().apply {postScale(scale, scale) }
                imageView.setImageBitmap(
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix,true)
                )

                runOnUiThread {
                    findViewCached<LinearLayout>(R.id.ll_hsplicing).addView(imageView)
                }
            }
            // Queued after all addView posts, so the capture waits until the whole row is added.
            runOnUiThread {
                findViewCached<QMUITopBarLayout>(R.id.topBar).postDelayed({
                    saveSplicedImage()
                }, 500)


            }
        }.start()

    }

    private fun saveSplicedImage() {
        Thread {
            // horizontalSplice is read when the capture runs, not when the save button was
            // pressed.
            val bitmap = if (horizontalSplice) ImageUtils.getViewBitmap(findViewCached<LinearLayout>(R.id.ll_hsplicing)) else ImageUtils.getViewBitmap(
                findViewCached<LinearLayout>(R.id.ll_ssplicing)
            )
            // The returned path is passed to PiceditActivity as the "picturePath" extra.
            val path=ImageUtils.saveBitmap(this,bitmap)
            runOnUiThread {
                // Ends the loading indicator shown when the splice started.
                hideLoading()
                startActivity<PiceditActivity>("picturePath" to path)

                Toast.makeText(this, "保存成功~", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private var viewCache: HashMap<Int, View?>? = null
    /**
     * The map is created on first use and caches each id's result. A null lookup is stored but
     * fails the null check, so it is looked up again next time. The cast to T is unchecked, so the
     * caller must request the real view type or a ClassCastException occurs at the use site.
     */
    fun <T : View?> findViewCached(id: Int): T {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view as T
    }
}
