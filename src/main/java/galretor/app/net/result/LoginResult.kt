/*
 * Holds the token, user and new-account flag that all three login calls return.
 */
package galretor.app.net.result

import galretor.core.model.User

data class LoginResult (
         val token: String,
        val user: User,
        val isNew: Boolean
)
