/*
 * Holds an optional Tab and an optional list of section Tabs, the shape that TabData builds.
 */
package galretor.app.model

data class TabSections(
        val tab: Tab?,
        val sections: List<Tab>?
)
