/*
 * Immutable id-and-name pair, both nullable and always passed explicitly.
 */
package galretor.app.model

data class ExpressCompany(val id: String?, val name: String?)
