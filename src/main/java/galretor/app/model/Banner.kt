/*
 * Banner data whose navigate hands its link to Router.
 */
package galretor.app.model

import android.content.Context
import galretor.app.Router

data class Banner(
    val id: String,
    val name: String?,
    val type: String?,
    val image: Image?,
    val link: String?,
    val description: String?,
    val video: Video?
) {

    fun navigate(context: Context) {
        // A null link becomes an empty string, so Router is still called.
        Router.navigate(context, link ?: "")
    }
}
