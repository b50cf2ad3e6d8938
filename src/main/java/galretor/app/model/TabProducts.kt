/*
 * Pairs an optional Tab with an optional list of SectionProducts.
 */
package galretor.app.model

data class TabProducts(
        val tab: Tab?,
        val products: List<SectionProducts>?
)
