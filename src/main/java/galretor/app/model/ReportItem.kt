/*
 * Groups an optional User with a title, an integer win-prize value, prize text and images, a
 * draw-finish string and a current-user flag.
 */
package galretor.app.model

import galretor.core.model.User

data class ReportItem(
        val user: User?,
        val title: String?,
        val isWinPrize: Int,
        val winPrizeText: String?,
        val winPrizeImages: List<Image>?,
        val drawFinishAt: String?,
        val isCurrentUser: Boolean
)
