/*
 * Binds wrapper items into SlimAdapter rows and loads images into injected views through Glide.
 * Each register function pairs a wrapper type with its layout and sizes or colours the row's root
 * view from the wrapper's fields. The image overloads all funnel into the full image function,
 * which picks decode options by path type, stacks transformations, attaches placeholders and a
 * listener, then returns the same injector for chaining. Glide requests use the shared application
 * context from the context property.
 */
package galretor.core.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import galretor.core.Core
import galretor.core.R
import galretor.core.wrapper.Divider
import galretor.core.wrapper.EmptyWrapper
import galretor.core.wrapper.ExtraSpace

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector

/**
 * Destructures the wrapper into size, orientation and background. Size is written straight into
 * layout params, so it is in pixels, not dp.
 */
fun SlimAdapter.registerExtraSpace() = register<ExtraSpace>(R.layout.item_extra_space) { extraSpace, injector ->
    val (size, horizontal, background) = extraSpace
    injector.with<View>(R.id.item) {
        if (horizontal) {
            it.layoutParams.width = size
            // The spacer fills the cross axis, so only size sets its extent.
            it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            it.layoutParams.height = size
            it.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    // The background is applied after sizing, on the same root view.
    injector.background(R.id.item, background)
}

/**
 * Shows the wrapper's text. The root keeps its layout height unless heightDp is positive.
 */
fun SlimAdapter.registerEmpty() = register<EmptyWrapper>(R.layout.item_empty) { e, injector ->
    injector
            .text(R.id.contentTV, e.content)
            .with<View>(R.id.item) {
                if (e.heightDp <= 0) {
                    return@with
                }
                // heightDp is converted with asDp before use, so the stored value is in dp.
                with(it.layoutParams) {
                    height = asDp(e.heightDp)
                }
                // Assigning the params back makes the view request a new layout. Without it, the
                // mutated height may not take effect on a recycled row.
                it.layoutParams = it.layoutParams
            }

}

/**
 * Divider rows take their colour from colorInt through a ColorDrawable set as background.
 */
fun SlimAdapter.registerDivider() = register<Divider>(R.layout.item_divider) { data, injector ->
    injector.background(R.id.item, ColorDrawable(data.colorInt))
}

/**
 * Passes circle = true while centerCrop keeps its default of true, so the image is cropped square
 * first and then cut to a circle.
 */
fun IViewInjector<*>.imageCircle(id: Int, path: Any?, @DrawableRes placeHolderResource: Int? = null) =
        image(id, path, true, placeHolderResource = placeHolderResource)

/**
 * Named arguments send this call to the full overload rather than to itself.
 */
fun IViewInjector<*>.image(id: Int, path: Any?, @DrawableRes placeHolderResource: Int? = null) =
        image(id, path, centerCrop = true, placeHolderResource = placeHolderResource)

/**
 * Center-crops, then rounds the corners by radiusDP.
 */
fun IViewInjector<*>.imageRadius(id: Int, path: Any?, radiusDP: Int, @DrawableRes placeHolderResource: Int? = null) =
        image(id, path, radiusDP = radiusDP, placeHolderResource = placeHolderResource)

fun IViewInjector<*>.image(id: Int, path: Any?, circle: Boolean = false, radiusDP: Int = 0, centerCrop: Boolean = true,
                           @DrawableRes placeHolderResource: Int? = null, placeHolderDrawable: Drawable? = null): IViewInjector<out IViewInjector<*>> {
    // Only String paths decode as RGB_565, which drops alpha and halves memory per pixel. Int
    // resources and other models keep Glide's default format.
    var builder =
            when (path) {
                is Int -> Glide.with(context)
                        .load(path)
                is String -> Glide.with(context)
                        .load(path)
                        .apply(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
                else -> Glide.with(context)
                        .load(path)
            }

    // MultiTransformation runs in list order, so cropping always precedes rounding or circling.
    // For radiusDP = 8, corners are rounded by asDp(8) pixels with a margin of 0.
    val transformList = ArrayList<Transformation<Bitmap>>()
    if (centerCrop) {
        transformList.add(CenterCrop())
    }
    if (radiusDP > 0) {
        transformList.add(RoundedCornersTransformation(asDp(radiusDP), 0))
    }
    if (circle) {
        transformList.add(CircleCrop())
    }
    // With no transformation selected, the request is left untransformed.
    if (transformList.isNotEmpty()) {
        builder = builder.transform(MultiTransformation(transformList))
    }

    // One resource is used both while loading and on failure. A drawable, if also given, is
    // applied after the resource.
    if (placeHolderResource != null) {
        builder.error(placeHolderResource)
        builder.placeholder(placeHolderResource)
    }
    if (placeHolderDrawable != null) {
        builder.error(placeHolderDrawable)
        builder.placeholder(placeHolderDrawable)
    }
    builder
            .listener(object : RequestListener<Drawable> {

                // Forces any GIF to loop endlessly. Returning false lets Glide still place the
                // resource into the ImageView.
                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    if (resource is GifDrawable) {
                        // The GIF loops forever instead of stopping after its own count.
                        resource.setLoopCount(GifDrawable.LOOP_FOREVER)
                    }
                    return false
                }

                // Returning false leaves failure handling to Glide, which then shows the error
                // placeholder if one was set.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean = false
            })
            .into(findViewById<ImageView>(id))

    // Returns the receiver so calls can keep chaining on the injector.
    return this
}


/**
 * The lazy value is computed once and shared by every injector, so every load is tied to the
 * application's lifecycle rather than an Activity's.
 */
val IViewInjector<*>.context: Context by lazy {
    Core.instance.applicationContext
}
