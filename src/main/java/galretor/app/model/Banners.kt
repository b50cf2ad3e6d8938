/*
 * Holds a non-null list of Banner entries in its data field.
 */
package galretor.app.model

data class Banners(
    val `data`: List<Banner>
)
