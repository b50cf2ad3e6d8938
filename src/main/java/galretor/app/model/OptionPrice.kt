/*
 * Holds max and min prices plus mutable local bounds, initially null.
 */
package galretor.app.model

data class OptionPrice(
	val max: Int,
	val min: Int,

	var localMin: Int? = null,
	var localMax: Int? = null
)
