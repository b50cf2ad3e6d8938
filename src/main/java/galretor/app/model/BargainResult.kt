/*
 * Carries one nullable notice field, bargaininNotice, and nothing else.
 */
package galretor.app.model

data class BargainResult(
    val bargaininNotice: String?
)
