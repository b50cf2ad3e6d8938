/*
 * One home section with name, intro and an optional product list.
 */
package galretor.app.model

data class HomeSection(
    val name: String?,
    val intro: String?,
    val items: List<Product>?
)
