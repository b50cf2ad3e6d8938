/*
 * Holds a merchant record with optional name, logo and level.
 */
package galretor.app.model

data class Merchant(
	val id: String,
	val name: String?,
	val logo: Image?,
	val level: Level?,
	val historyBuyCount: Int,
)
