/*
 * Holds the optional numeric code and message of a failed network response.
 */
package galretor.core.net.result

data class NetError(val code: Int?, val message: String?)
