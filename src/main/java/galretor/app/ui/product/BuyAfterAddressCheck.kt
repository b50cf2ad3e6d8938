/*
 * Starts the purchase through the activity's buy() after the address check passes.
 */
package galretor.app.ui.product

// 产品购买按钮
class BuyAfterAddressCheck(val buttonClick: BuyButtonClick): () -> Unit {
    override fun invoke() {
        buttonClick.activity.buy()
    }
}
