package galretor.app.model

/**
 * The tab rows of a list, one row item.
 */
data class Tabs(val data: List<TabSections>)
