/*
 * Groups nullable option lists and a price entry; none have defaults.
 */
package galretor.app.model

data class CardOption (
    val tradeTypes :List<OptionKV>?,
    val sports :List<OptionKV>?,
    val orderbys :List<OptionKV>?,
    val price: OptionPrice?
)
