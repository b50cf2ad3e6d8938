package galretor.app.model

/**
 * Holds a tab name and an optional Filter, and either one may be null.
 */
data class Tab(val name: String?, val filters: Filter?)
