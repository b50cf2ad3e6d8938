/*
 * Counts down an auction, writing the remaining time into the countdown text on each tick and
 * reloading the product page when time runs out.
 */
package galretor.app.ui.product

import android.os.CountDownTimer
import android.widget.TextView
import galretor.app.R
import galretor.app.model.getTimeDiffs
import galretor.core.extensions.getTimeFormat

class AuctionCountDownTimer(
        val activity: ProductDetailActivity,
        val duration: Long,
        millisInFuture: Long,
        countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        val times: Array<Long> = getTimeDiffs(millisUntilFinished)
        // Only elements 1 to 3 from getTimeDiffs are shown, joined by colons; element 0 is left
        // out.
        activity.findViewById<TextView>(R.id.onCountDownTV).text = "${times[1].getTimeFormat()}:${times[2].getTimeFormat()}:${times[3].getTimeFormat()}"
    }

    override fun onFinish() {
        // Passes false, unlike BidCountDownTimer, which calls loadData with its default.
        activity.loadData(false)

    }
}
