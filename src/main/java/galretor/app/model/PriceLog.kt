/*
 * One price entry with its start time and a current flag.
 */
package galretor.app.model

data class PriceLog(
    val price: String?,
    val startAt: String?,
    val isCurrent: Boolean
)
