/*
 * Button state with two non-null flags, optional text and an untyped data value.
 */
package galretor.app.model

data class Button(
    val disabled: Boolean,
    val status: Boolean,
    val text: String?,
    val data: Any?
)
