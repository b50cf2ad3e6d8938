/*
 * Immutable rule pairing a minimum quantity with a price and text.
 */
package galretor.app.model

data class DiscountRule(val id: String?, val minQuantity: Int, val price: String?, val ruleText: String?)
