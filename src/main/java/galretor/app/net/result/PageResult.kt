/*
 * Wraps one page of items together with its paging metadata.
 */
package galretor.app.net.result

import java.util.ArrayList

data class PageResult<T> (
        var data: ArrayList<T>?,
        val meta: PageMeta?
){
        /**
         * A missing meta counts as no further pages.
         */
        val hasMore: Boolean
                get() = meta?.hasMore ?: false
}
