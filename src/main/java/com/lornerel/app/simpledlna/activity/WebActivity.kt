package com.lornerel.app.simpledlna.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.ad.AdActivity
import com.lornerel.app.simpledlna.util.ImageUtils
import com.lornerel.app.simpledlna.view.ProgressWebView
import org.jetbrains.anko.startActivity

class WebActivity : AdActivity() {
    lateinit var rightBtn: Button
    /**
     * False means the next button tap loads the URL; true means it captures the loaded page.
     */
    private var loading = false
    override  fun getLayoutId(): Int {
        return R.layout.activity_web
    }

    /**
     * WebView.enableSlowWholeDocumentDraw only applies if it is called before any WebView is
     * created in the process. It lets capturePicture draw the parts of the page that are off
     * screen.
     */
    override fun beforeInit() {
        WebView.enableSlowWholeDocumentDraw()
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("网页截图")
        rightBtn = findViewById<QMUITopBarLayout>(R.id.topBar).addRightTextButton("加载网页", R.id.top_bar_right_text)
        rightBtn.textSize=14F
        rightBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Two-state toggle. Loading sets the flag, and a later tap while the flag is set
                // saves a screenshot.
                if (!isLoading()) {
                    var url = findViewById<EditText>(R.id.et_web).text.toString()
                    // An empty field shows the EditText's hint as a toast and leaves the button in
                    // load mode.
                    if (url.length == 0) {
                        Toast.makeText(
                            this@WebActivity,
                            findViewById<EditText>(R.id.et_web).hint,
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    findViewById<ProgressWebView>(R.id.wv_web_screenshot).loadUrl(url)
                    rightBtn.setText("截图")
                    setLoading(true)
                }else {
                    saveScreenshot()
                }
            }
        })
        findViewById<EditText>(R.id.et_web).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null && !s.startsWith("https://")) {
                    findViewById<EditText>(R.id.et_web).setText("https://" + findViewById<EditText>(R.id.et_web).text)
                    val length: Int = findViewById<EditText>(R.id.et_web).text.toString().length
                    findViewById<EditText>(R.id.et_web).setSelection(length)
                }
                // Every edit, including the prefix rewrite, returns the button to load mode, so a
                // changed URL has to be loaded again before a screenshot.
                rightBtn.setText("加载网页")
                setLoading(false)
            }
        })
    }

    private fun saveScreenshot() {
        val webView: ProgressWebView = findViewById<ProgressWebView>(R.id.wv_web_screenshot)
        val picture: Picture = webView.capturePicture()
        // Full-page size at ARGB_8888 costs 4 bytes per pixel: a 1080×5000 page takes about 21.6
        // MB. A page with nothing drawn yet has a side of 0, which createBitmap refuses, so the tap
        // does nothing until the page shows.
        if (picture.width == 0 || picture.height == 0) return
        // The bitmap matches the captured picture's full size, and the picture is drawn into it
        // through a Canvas.
        val bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        picture.draw(canvas)
        // Whatever ImageUtils.saveBitmap returns is passed to PiceditActivity as "picturePath";
        // the toast follows the activity launch.
        startActivity<PiceditActivity>("picturePath" to ImageUtils.saveBitmap(this, bitmap))
        Toast.makeText(this, "截图已保存！", Toast.LENGTH_SHORT).show()
    }

    override fun showExitConfirmDialog() {
        // If the web view's onBack returns false, the base class's exit confirmation dialog is
        // shown instead.
        if (!findViewById<ProgressWebView>(R.id.wv_web_screenshot).onBack()) {
            super@WebActivity.showExitConfirmDialog()
        }
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }


}
