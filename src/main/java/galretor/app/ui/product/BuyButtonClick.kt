/*
 * Buy click: bid-type products pass through the address check before buying, and all others buy at
 * once.
 */
package galretor.app.ui.product

import galretor.app.model.Button

class BuyButtonClick(val activity: ProductDetailActivity, val buyButton: Button): () -> Unit {
    override fun invoke() {
        if (activity.product.isTypeBid) {
            activity.checkAddress(BuyAfterAddressCheck(this))
        } else {
            activity.buy()
        }
    }
}
