/*
 * Opens the detail-image preview at this click's fixed index; null thumbnails become empty
 * strings, and a null list becomes empty.
 */
package galretor.app.ui.product

import android.view.View
import galretor.app.image.ContentImagePreviewActivity

// 产品图片点击
class ProductImageClick(
        val index: Int,
        val activity: ProductDetailActivity
): (View) -> Unit {

    override fun invoke(view: View) {
        val images = activity.product.detailImages?.map { it.thumbL ?: "" }?.toList() ?: listOf()
        ContentImagePreviewActivity.start(activity, images, index)
    }

}
