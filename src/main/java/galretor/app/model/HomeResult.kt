/*
 * Home screen payload of two banner lists and two product sections.
 */
package galretor.app.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills banners and entrance from dotted JSON keys; absent keys leave null.
 */
data class HomeResult(
    @SerializedName("app.top")
    val banners: List<Banner>?,
    @SerializedName("home.entrance")
    val entrance:List<Banner>?,
    val teamupProducts: HomeSection?,
    val bidProducts: HomeSection?
)
