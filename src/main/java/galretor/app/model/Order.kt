package galretor.app.model

import galretor.core.Core
import galretor.core.extensions.getDate

/**
 * Derived properties are getters, so they recompute on every read. The countdown shrinks between
 * reads and turns negative once the end time has passed. A null express gives a null localExpress.
 */
data class Order(
    var id: String,
    var orderId: String?,
    val tradeNo: String?,
    val quantity: Int,
    val createdAt: String?,
    val paidAt: String?,
    val merchant: Merchant?,
    val orderType: String?,
    val orderTypeText: String?,
    val status: String?,
    val statusText: String?,
    val totalAmount: String?,
    val address: Address?,
    val paymentMethod: String?,
    val paymentMethodText: String?,
    val contact: String?,
    val express: Any?,
    val wechatButtons: WechatButtons?,
    val unpayCountdown: String?,
    val unpayCountdownEndAt: String?,
    val recommendProducts: List<Product>?,
    val product: Product?,
    val showTeamupInfo: Boolean,
    val cardmiList: List<CardItem>?,
    val cardmiStatus: String?,
    val live: Live?,
    val discountValue: List<NameValue>?
) {
    // Milliseconds left until the unpaid countdown ends; 0 when no end time can be parsed
    val localCountDown: Long
        get() = (unpayCountdownEndAt.getDate()?.time ?: System.currentTimeMillis()) - System.currentTimeMillis()

    // Re-maps the loosely typed express payload into an Express via a JSON round trip
    val localExpress: Express?
        get() = Core.gson.fromJson(Core.gson.toJson(express), Express::class.java)
}
