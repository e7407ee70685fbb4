/*
 * Shows one picture passed as picturePath and offers two actions. tv_bf shows an ad and then opens
 * TpActivity on the picture, while qibyh opens PiceditActivity for a result. picPath is the shared
 * state: onActivityResult may replace it with the path the editor returns, and it redisplays the
 * image.
 */
package com.lornerel.app.simpledlna.activity

import android.content.Intent
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.ad.AdActivity

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class PiclisttpActivity : AdActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_piclisttp
    }
   private var picPath: String = ""
    override fun onAdCompleted() {
        super.onAdCompleted()
        startActivity<TpActivity>("path" to picPath, "curitemtype" to 1)
    }


    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("图片")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        picPath = intent.getStringExtra("picturePath").toString()
        Glide.with(mContext).load(picPath).into(findViewById<ImageView>(R.id.rv))
        findViewById<QMUIAlphaTextView>(R.id.tv_bf).setOnClickListener {
            showAd()
        }
        findViewById<QMUIAlphaTextView>(R.id.qibyh).setOnClickListener {
            // Uses request code 0, which onActivityResult does not check.
            startActivityForResult<PiceditActivity>(0, "picturePath" to picPath)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_CANCELED return refreshes the image. If data is present, its path extra
        // replaces picPath; otherwise the current path is loaded again.
        if (resultCode == RESULT_CANCELED) {
            if (data != null) {
                picPath = data.getStringExtra("path").toString()
            }
            Glide.with(mContext).load(picPath).into(findViewById<ImageView>(R.id.rv))
        }
    }

}
