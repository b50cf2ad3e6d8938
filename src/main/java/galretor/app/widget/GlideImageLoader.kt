/*
 * Gives the customer-service chat a synchronous image loader backed by Glide.
 */
package galretor.app.widget

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.qiyukf.unicorn.api.UnicornImageLoader

/**
 * Loads the customer service chat's images with Glide.
 */
class GlideImageLoader(private val context: Context) : UnicornImageLoader {

    /**
     * get() blocks the calling thread until the bitmap is decoded at width by height; a failure of
     * any kind, such as a main-thread call or an interrupted wait, yields null.
     */
    override fun loadImageSync(uri: String, width: Int, height: Int): Bitmap? = try {
        Glide.with(context).asBitmap().load(uri).submit(width, height).get()
    } catch (e: Exception) {
        null
    }
}
