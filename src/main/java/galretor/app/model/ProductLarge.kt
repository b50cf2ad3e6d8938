/*
 * Pairs a Product with a drawable resource id, which defaults to R.drawable.white_2.
 */
package galretor.app.model

import galretor.app.R

data class ProductLarge(
        val data: Product,
        val background: Int = R.drawable.white_2
)
