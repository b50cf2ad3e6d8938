/*
 * Paging metadata for list replies; hasMore is computed from the page numbers.
 */
package galretor.app.net.result

import galretor.app.model.Product

data class PageMeta(
        var total: Int,
        val currentPage: Int,
        val perPage: Int,
        val lastPage: Int,
        val mute: Int,
        val title: String?,
        val columns: List<String>?,
        val columnsText: List<String>?,
        var product: Product?
) {
        /**
         * True only while pages remain: currentPage 2 with lastPage 3 gives true, and 3 with 3
         * gives false.
         */
        val hasMore: Boolean
                get() = lastPage > currentPage
}
