/*
 * Id and trackingNumber default to null; company and traces must be passed, even as null.
 */
package galretor.app.model

data class Express(var id: String? = null, val trackingNumber: String? = null,
                   val company: ExpressCompany?, val traces :List<ExpressTrace>?
)
