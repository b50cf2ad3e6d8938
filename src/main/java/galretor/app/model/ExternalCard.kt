/*
 * Holds one listing's display data: cover, name, trade type and text, deal time, bid count and
 * prices.
 */
package galretor.app.model

data class ExternalCard(
    val id: String,
    val coverImage: Image?,
    val name: String?,
    val tradeType: String?,
    val tradeTypeText: String?,
    val dealAt: String?,
    val bidCount: Int,
    val originPrice: String?,
    val finalPrice: String?
){
    /**
     * Known tradeType values; tradeType is a plain string, so other values still pass through.
     */
    companion object{
        const val TypeAuction = "auction"
        const val TypeOffers = "offers"
        const val TypeBuyItNow = "buy_it_now"
    }
}
