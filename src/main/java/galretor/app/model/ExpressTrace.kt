/*
 * Immutable event-and-time pair, both nullable strings with no defaults.
 */
package galretor.app.model

data class ExpressTrace(val event: String?, val time: String?)
