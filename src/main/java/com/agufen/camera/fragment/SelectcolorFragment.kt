package com.agufen.camera.fragment

import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.activity.PiceditActivity
import com.lornerel.app.simpledlna.base.BaseFragment

/** The picture editor's text colour panel: a tapped colour asks for the text in that colour. */
class SelectcolorFragment : BaseFragment() {
    // The panel talks to the screen it is attached to, so Android can also rebuild it.
    private val editor get() = requireActivity() as PiceditActivity

    private val colors = arrayListOf(
        Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA
    )

    override fun getLayoutId(): Int = R.layout.fragment_select_color

    override fun initView() {
        val adapter = object : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_paint_item, colors) {
            override fun convert(holder: BaseViewHolder, item: Int) {
                holder.setBackgroundColor(R.id.item_view, item)
            }
        }
        adapter.setOnItemClickListener { _, _, position -> editor.showTextInputDialog(colors[position]) }
        val rv = requireView().findViewById<RecyclerView>(R.id.rv_colors)
        rv.layoutManager = LinearLayoutManager(editor, LinearLayoutManager.HORIZONTAL, false)
        rv.adapter = adapter
    }
}
