/*
 * Carries one flag telling whether a requested name is available.
 */
package galretor.app.net.result

data class CheckNameResult(
        val isNameAvailable: Boolean
)
