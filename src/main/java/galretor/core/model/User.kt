/*
 * Holds a user profile record, with mutable fields for values that can change locally, and
 * compares a user against the current session's user to tell whether it is the session's own
 * account.
 */
package galretor.core.model

import galretor.core.Core
import galretor.core.store.getSession

data class User(
    val id: String,
    var name: String?,
    var avatar: String?,
    val mobile: String?,
    var intro: String?,
    var birthday: String?,
    var gender: String?,
    val genderText: String?,
    val followingCount: Int,
    var followerCount: Int,
    val contentCount: Int,
    val createdAt: String?,
    var isFollowed: Boolean,
    val viewCount: Int,
    val groups: List<Map<String, Any>>?,
    val unreadCount: Int,
    var localToken: String?,
    var localVisitAt: String?
){
    fun getLocalGenderCN(): String? = when (gender) {
        "male" -> "男"
        "female" -> "女"
        else -> null
    }
}

fun User?.isMe(): Boolean {
    if (this == null) return false

    val session = Core.getInstance().getSession()

    // Gives false when there is no session or its user is missing, because a null id never equals
    // this non-null id.
    return session?.user?.id == this.id
}
