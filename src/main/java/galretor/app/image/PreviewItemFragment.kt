/*
 * Shows one image full screen in a zoomable PhotoView, loaded by Glide at its original size. The
 * factory methods store the item as JSON in the fragment arguments, together with a type tag.
 * onViewCreated reads both back and uses the tag to choose how to load the image. A media item
 * loads straight away with resource disk caching. A string item stays invisible until it has been
 * scaled so that its width fills the screen, and tapping it goes back. resetView zooms the image
 * back out to the minimum scale level.
 */
package galretor.app.image

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import galretor.app.R
import galretor.app.image.entity.LocalMedia
import galretor.core.Core
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.jetbrains.anko.displayMetrics

class PreviewItemFragment : Fragment() {

    companion object {

        /**
         * These tags are stored under ARGS_ITEM_TYPE, and onViewCreated picks the load path by
         * their value.
         */
        private const val TYPE_MEDIA = 0
        private const val TYPE_STRING = 1

        /**
         * Gson turns the LocalMedia into a plain string so it can go into the Bundle, and
         * onViewCreated decodes it back with the LocalMedia class.
         */
        fun newInstance(item: LocalMedia) : PreviewItemFragment {
            val fragment = PreviewItemFragment()
            val args = Bundle()
            args.putString(ARGS_ITEM, Core.gson.toJson(item))
            args.putInt(ARGS_ITEM_TYPE, TYPE_MEDIA)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(item: String) : PreviewItemFragment {
            val fragment = PreviewItemFragment()
            val args = Bundle()
            // The string is JSON-encoded as well, so it is stored in quotes, and decoding it with
            // the String class returns the original value.
            args.putString(ARGS_ITEM, Core.gson.toJson(item))
            args.putInt(ARGS_ITEM_TYPE, TYPE_STRING)
            fragment.arguments = args
            return fragment
        }

        private const val ARGS_ITEM = "args_item"
        private const val ARGS_ITEM_TYPE = "args_item_type"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_preview_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments exist only when the fragment was built through newInstance, so a fragment
        // built any other way fails here on the non-null assertion.
        val content = arguments!!.getString(ARGS_ITEM)
        val contentType = arguments!!.getInt(ARGS_ITEM_TYPE)

        val imageView = view.findViewById<PhotoView>(R.id.image_view)
        val progressBar = view.findViewById<MaterialProgressBar>(R.id.progressBar)
        when(contentType) {
            TYPE_MEDIA -> {
                val item = Core.gson.fromJson(content, LocalMedia::class.java)
                //加载原图
                Glide.with(this).load(item.path)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .into(imageView)
            }
            TYPE_STRING -> {
                val item = Core.gson.fromJson(content, String::class.java)
                //加载原图
                imageView.alpha = 0.0f
                Glide.with(this).load(item)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                return false
                            }

                            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                imageView.postDelayed({
                                    // Scale factor that makes the drawn image as wide as the
                                    // screen: with a 1080-pixel-wide screen and a 540-pixel
                                    // displayRect, w is 2, the zoom levels are 2, 4 and 8, and the
                                    // image starts at 2. This runs after a 50 ms post so that it
                                    // reads displayRect after the new drawable has been set.
                                    val w = context!!.displayMetrics.widthPixels.toFloat() / imageView.displayRect.width()
                                    imageView.setScaleLevels(w, 2 * w, 4 * w)
                                    // The scale is applied at focal point (0, 0) with no
                                    // animation, and the image is made visible only after that.
                                    imageView.setScale(w, 0f, 0f, false)
                                    imageView.alpha = 1.0f
                                }, 50)
                                // Returning false tells Glide to deliver the drawable to the
                                // PhotoView as usual.
                                return false
                            }
                        })
                        .dontAnimate()
                        .into(imageView)
                // The progress bar is hidden as soon as the request is started, without waiting
                // for the load to finish.
                progressBar.visibility = View.GONE
                imageView.setOnClickListener {
                    activity?.onBackPressed()
                }
            }
        }
    }

    /**
     * Returns to the minimum scale level (1, or the fit to the screen width of a string item) with
     * animation. Does nothing while no view exists.
     */
    fun resetView() {
        if (view != null) {
            view!!.findViewById<PhotoView>(R.id.image_view).run { setScale(minimumScale, true) }
        }
    }
}
