/*
 * Click handler that opens the auction agreement page from the shared init info in the in-app web
 * view.
 */
package galretor.app.ui.product

import android.view.View
import android.widget.LinearLayout
import galretor.app.AppShare
import galretor.app.ui.common.WebActivity
import org.jetbrains.anko.startActivity

// 荷兰式拍卖的用户购买协议说明按钮
class AuctionAgreementClick(val layout: LinearLayout): ( View) -> Unit {
    override fun invoke(view: View) {
        // The URL falls back to empty when initInfo or its auction object is absent.
        val url = (AppShare.initInfo?.optJSONObject("auction"))?.optString("auction_agreement") ?: ""
        layout.context?.startActivity<WebActivity>(
                "url" to url,
                "title" to "荷兰式拍卖"
        )
    }
}
