/*
 * Optional sport, status and order criteria; only order can be reassigned later.
 */
package galretor.app.model

data class Filter(
    val sportId: String? = null,
    val status: String? = null,
    var order : String? = null
)
