/*
 * Fetches one order by the "id" extra and shows its domestic shipment: the carrier, the tracking
 * number with a copy action, and a vertical timeline in tracesLL. onCreate wires the title and
 * back button, then loadData requests the order. Each successful response is stored in order and
 * passed to inflate, which rebuilds the timeline from scratch. The request is bound to this
 * activity's lifecycle, and loadData passes itself as the callback to with(stateL).
 */
package galretor.app.ui.order

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.model.Order
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.extensions.bindExtra
import galretor.core.extensions.invisible
import galretor.core.extensions.resColor
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.with
import galretor.core.utils.ClipBoardUtils
import galretor.core.widget.SimpleToast

import kotlinx.android.synthetic.main.activity_express.*
import kotlinx.android.synthetic.main.item_express_trace.view.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.topPadding

class ExpressActivity : BaseActivity() {
    val id by bindExtra<String>("id")
    /**
     * Assigned only in loadData's subscriber, so inflate must only run after a response has
     * arrived.
     */
    lateinit var order: Order
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express)
        setup()
        loadData()
    }

    private fun setup() {
        titleTV.text = "查看物流"
        backIV.onClick { finish() }
    }

    private fun loadData() {
        val request = Net.getOrder(id).with(stateL) { loadData() }
        request.bindToLifecycle(this).subscribeNext {
            // The !! throws if a response carries no data.
            order = it.data!!
            inflate()
        }
    }

    private fun inflate() {
        val express = order.localExpress
        companyTV.text = "国内承运人：${express?.company?.name}"
        numberTV.text = "运单号：${express?.trackingNumber}"
        copyTV.onClick { ClipBoardUtils.putTextIntoClip(this, express?.trackingNumber);SimpleToast.show("已复制到剪贴板", true) }

        val count = express?.traces?.size?:0
        // Clearing first lets a repeated response replace the rows instead of appending
        // duplicates.
        tracesLL.removeAllViews()
        // First row: the delivery address, above the trace events
        run {
            val v = layoutInflater.inflate(R.layout.item_express_trace,null,false)
            v.statusIV.setImageResource(R.drawable.express_receive)
            v.statusTV.apply {
                text = order.address?.detail
                setTextColor(Color.parseColor("#511551"))
                typeface = Typeface.DEFAULT
            }
            v.timeTV.apply {
                text = null
                topPadding = 0
            }
            // The connector below the address row shows only when at least one trace follows it,
            // and its top line is hidden because nothing sits above it.
            v.lineV.visibility = (count > 0).toVisibility()
            v.lineTopV.invisible()
            tracesLL.addView(v)
        }
        express?.traces?.forEachIndexed { i, trace ->
            val v = layoutInflater.inflate(R.layout.item_express_trace,null,false)
            // The first entry in the list gets the checked icon, the main text colour and bold
            // type, while later entries stay plain.
            v.statusIV.setImageResource(if(i==0) R.drawable.express_check_checked else R.drawable.express_normal)
            v.statusTV.apply {
                text = trace.event
                setTextColor(if(i==0)resColor(R.color.text_main) else Color.parseColor("#511551"))
                typeface = if(i==0)Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            v.timeTV.text = trace.time
            // Example: with count 3, the lines show for i 0 and 1 and hide for i 2, so the
            // timeline ends at the last event.
            v.lineV.visibility = (i < count-1).toVisibility()
            tracesLL.addView(v)
        }
        run {
            val root = emptyLL
            // The placeholder shows when traces is null or empty, while the address row above is
            // still added.
            root.visibility = (express?.traces.isNullOrEmpty()).toVisibility()
            root.findViewById<TextView>(R.id.contentTV).text = "暂无物流信息"
        }
    }
}
