/*
 * Groups eight optional Button values in one immutable data object, each of them nullable.
 */
package galretor.app.model

data class WechatButtons(
        val buy: Button?,
        val report: Button?,
        val buyAgain: Button?,
        val express: Button?,
        val cancel: Button?,
        val live: Button?,
        val pay: Button?,
        val bargainin: Button?
)
