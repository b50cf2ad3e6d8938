/*
 * Question and answer pair with a mutable expand flag that starts as false.
 */
package galretor.app.model

data class QA(
        val question: String?,
        val answer: String?,
        var expand: Boolean = false
)
