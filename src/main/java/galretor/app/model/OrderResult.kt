/*
 * Carries an order's amounts as strings, its status and an optional payment.
 */
package galretor.app.model

data class OrderResult(
    var orderId: String?,
    val totalAmount: String?,
    val productAmount: String?,
    val deliveryAmount: String?,
    val discountAmount: String?,
    val status: String?,
    val payment: Payment?
) {
    /**
     * Known status strings; the status field itself accepts any nullable String.
     */
    companion object {
        const val StatusUnpaid = "unpaid"
        const val StatusPaid = "paid"
    }
}
