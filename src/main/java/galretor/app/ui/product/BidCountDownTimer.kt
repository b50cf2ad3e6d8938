/*
 * Timer that hands each tick's remaining milliseconds to inflateTimer for display.
 */
package galretor.app.ui.product

import android.os.CountDownTimer

class BidCountDownTimer(

        val inflateTimer: ((Long) -> Unit),
        val time: Long,
        millisInFuture: Long,
        countDownInterval: Long,
        val activity: ProductDetailActivity,
        val isBidComing: Boolean

) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        inflateTimer(millisUntilFinished)
    }

    override fun onFinish() {
        // Reloads the product page when time runs out, using loadData's default argument.
        activity.loadData()
    }
}
