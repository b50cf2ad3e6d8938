/*
 * Pairs an optional Tab, stored in sections, with an optional list of Product items.
 */
package galretor.app.model

data class SectionProducts(
        val sections: Tab?, val items: List<Product>?
)
