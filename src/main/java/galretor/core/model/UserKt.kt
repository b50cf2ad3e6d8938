@file:JvmName("UserKt")

package galretor.core.model

import galretor.core.Core
import galretor.core.store.getSession

/**
 * False for a null receiver, no session, or a session without a user.
 */
fun User?.isMe(): Boolean {
    if (this == null) return false

    val session = Core.getInstance().getSession()

    return session?.user?.id == this.id
}
