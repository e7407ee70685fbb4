package com.agufen.camera.fragment

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.activity.PiceditActivity
import com.lornerel.app.simpledlna.adapter.StickersAdapter
import com.lornerel.app.simpledlna.base.BaseFragment
import com.lornerel.app.simpledlna.util.VideoEditUtils

/** The picture editor's sticker panel: a tapped sticker goes onto the picture and the panel closes. */
class StickersFragment : BaseFragment() {
    // The panel talks to the screen it is attached to, so Android can also rebuild it.
    private val editor get() = requireActivity() as PiceditActivity

    override fun getLayoutId(): Int = R.layout.fragment_stickers

    override fun initView() {
        val adapter = StickersAdapter(VideoEditUtils.getStickerList())
        adapter.setOnItemClickListener { _, _, position ->
            editor.addSticker(adapter.getItem(position))
            editor.hideStickerLayout()
        }
        val rv = requireView().findViewById<RecyclerView>(R.id.rv_stickers)
        rv.layoutManager = GridLayoutManager(editor, 4)
        rv.adapter = adapter
    }
}
