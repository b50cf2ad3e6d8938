/*
 * Carries one card record as a data class, giving value equality and copy.
 */
package galretor.app.model

/**
 * Only isWin lacks a default, so callers must always pass it.
 */
data class CardItem (
    var id: String? = null,
    var cardSet: String? = null,
    var playerCn: String? = null,
    var teamCn: String? = null,
    var player: String? = null,
    var team: String? = null,
    var carSetNumber: String? = null,
    var title: String? = null,
    var searchTitle: String? = null,
    val seq: String? = null ,
    val name: String? = null,
    val text: String? = null,
    val isWin: Boolean
)
