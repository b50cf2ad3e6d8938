/*
 * Generic holder that pairs a payload of type T with a string id and an optional createdAt string.
 */
package galretor.app.model

data class Record<T>(
        val id: String,
        val createdAt: String?,
        val data: T
)
