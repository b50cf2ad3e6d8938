/*
 * Wraps a response payload with its request metadata and optional error.
 */
package galretor.core.net.result

class NetResult<T>(val data: T?,
                   val requestId: String?,
                   val time: String?,
                   val status: String?,
                   val error: NetError?,
                   val orderId: String?) {


    /**
     * Only the exact, case-sensitive status "success" counts as success; null does not.
     */
    val isSuccess: Boolean
        get() = status == "success"

}
