/*
 * One log entry; nums is a non-null Int, every other field a nullable string.
 */
package galretor.app.model

data class BuyLog(
    val number: String?,
    val dateTime: String?,
    val nums: Int,
    val avatar: String?,
    val userName: String?,
    val productInfo: String?
)
