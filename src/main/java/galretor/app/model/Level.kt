/*
 * Describes a merchant level and maps its slug to a badge drawable.
 */
package galretor.app.model

import galretor.app.R

data class Level(
    val id: String?,
    val level: Int,
    val name: String?,
    val slug: String?
){
    /**
     * Computed on each read; null or unknown slugs fall back to merchant_level_0, the same badge
     * as copper.
     */
    val localIcon : Int
        get() = when(slug){
            "gold"->R.drawable.merchant_level_2
            "silver"->R.drawable.merchant_level_1
            "copper"->R.drawable.merchant_level_0
            else -> R.drawable.merchant_level_0
        }
}
