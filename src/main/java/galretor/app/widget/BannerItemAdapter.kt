package galretor.app.widget

import android.view.LayoutInflater
import android.view.ViewGroup

import com.youth.banner.adapter.BannerAdapter

import galretor.app.R

/**
 * A banner whose pages hold an image or a video (item_product_banner).
 */
abstract class BannerItemAdapter<T>(data: List<T>) : BannerAdapter<T, BannerItemHolder>(data) {

    override fun onCreateHolder(parent: ViewGroup, viewType: Int) =
        BannerItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product_banner, parent, false))
}
