package galretor.app.ui.product

import galretor.app.ui.dialog.BargainDialog
import org.jetbrains.anko.startActivity

// 产品砍价按钮点击
class BargainAfterAddressCheck(val outer: BargainButtonClick): () -> Unit {
    override fun invoke() {
        // Bid auctions open a separate bid screen with the product id. Other products show the
        // bargain dialog.
        if (outer.activity.product.productType == "bid_auction") {
            outer.activity.startActivity<BidActivity>(
                    "id" to outer.activity.product.id
            )
        } else {
            BargainDialog().show(
                    outer.activity.supportFragmentManager,
                    outer.activity.product,
                    BargainFlagCallback
            )
        }
    }
}
