/*
 * Pairs a price with a time, both kept as nullable strings.
 */
package galretor.app.model

data class BidHistory(
    val price: String?,
    val time: String?
)
