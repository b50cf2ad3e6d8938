/*
 * Key-value option with a mutable localSelected flag, default false.
 */
package galretor.app.model

data class OptionKV(
	val value: String?,
	val key: String?,
	var localSelected: Boolean = false
)
