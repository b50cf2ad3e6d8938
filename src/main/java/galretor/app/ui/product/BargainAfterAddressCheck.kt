/*
 * Runs once the address check passes for a bargain click. Products of type bid_auction open
 * BidActivity with the product id. Any other product shows BargainDialog with the no-op
 * BargainFlagCallback.
 */
package galretor.app.ui.product

import galretor.app.ui.dialog.BargainDialog
import org.jetbrains.anko.startActivity

// 产品砍价按钮点击
class BargainAfterAddressCheck(val buttonClick: BargainButtonClick): () -> Unit {
    override fun invoke() {
        if (buttonClick.activity.product.productType == "bid_auction") {
            buttonClick.activity.startActivity<BidActivity>(
                    "id" to buttonClick.activity.product.id
            )
        } else {
            BargainDialog().show(
                    buttonClick.activity.supportFragmentManager,
                    buttonClick.activity.product,
                    BargainFlagCallback
            )
        }
    }
}
