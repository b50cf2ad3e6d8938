/*
 * Pairs an optional name with an optional value string.
 */
package galretor.app.model

data class NameValue(
	val name: String?,
	val value: String?,
)
