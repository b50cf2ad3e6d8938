/*
 * Mutable checkout holder; every field is nullable and defaults to null.
 */
package galretor.app.model

data class CheckoutResult( var product: Product? = null,
                           var totalAmount : String? = null, var  discountCheckedId: String? = null)
