/*
 * One log entry: avatar image, name, price, creation text and isBid flag.
 */
package galretor.app.model

data class BidLog(

    val avatar: Image?,
    val name: String?,
    val isBid: Boolean,
    val price: String?,
    val createdAtText: String?
)
