/*
 * Holds agreement text in a single nullable content field.
 */
package galretor.app.model

data class Agreement(
    val content: String?
)
