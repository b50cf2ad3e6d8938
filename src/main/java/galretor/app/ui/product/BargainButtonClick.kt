/*
 * Bargain click that defers to the activity's address check and passes BargainAfterAddressCheck to
 * run next.
 */
package galretor.app.ui.product

import galretor.app.model.Button

class BargainButtonClick(val activity: ProductDetailActivity, val bargainButton: Button): () -> Unit {
    override fun invoke() {
        activity.checkAddress(BargainAfterAddressCheck(this))
    }
}
