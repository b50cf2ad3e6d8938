/*
 * Shows a list of image URLs or paths full screen, one PreviewItemFragment per page in a
 * ViewPager. start serializes the list to JSON in the Intent and picks either a shared-element
 * launch or a fade, and onCreate decodes the list and opens the requested page. onPageSelected
 * resets the page being left and updates the "n / total" indicator. The save button reloads the
 * current image with Glide into saveIV, captures saveRL as a bitmap after a short delay, writes a
 * JPEG and registers it with the media store.
 */
package galretor.app.image

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.reflect.TypeToken
import com.gyf.immersionbar.ImmersionBar

import galretor.app.R
import galretor.app.ui.BaseActivity
import galretor.core.Core
import galretor.core.annotation.Backable
import galretor.core.extensions.asNet
import galretor.core.extensions.gone
import galretor.core.extensions.subscribeNext
import galretor.core.utils.FileUtils
import galretor.core.widget.SimpleToast

import io.reactivex.Observable

import java.io.File

import kotlinx.android.synthetic.main.activity_content_image_preview.*

import org.jetbrains.anko.onClick

@Backable
class ContentImagePreviewActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * Decoded from KEY_IMAGES in onCreate and must be set before the lazy adapter is first read.
     */
    lateinit var images: List<String>

    var index = 0

    /**
     * True only when start took the non-shared-element path, so finish plays the matching
     * fade-out.
     */
    var fadeOut = false

    var uniqueId = 0L

    companion object {
        const val KEY_IMAGES = "images"
        const val KEY_INDEX = "index"
        const val KEY_FADE_OUT = "fade_out"
        const val KEY_UNIQUE_ID = "unique_id"

        fun start(context: Context,
                  images: List<String>,
                  index: Int,
                  view: View? = null,
                  uniqueId: Long? = null) {
            // An empty list launches nothing, so the pager never opens with zero pages from this
            // path.
            if (images.isEmpty()) return

            val intent = Intent(context, ContentImagePreviewActivity::class.java)
            intent.putExtra(KEY_IMAGES, Core.gson.toJson(images))
            intent.putExtra(KEY_INDEX, index)
            intent.putExtra(KEY_UNIQUE_ID, uniqueId)

            // The shared-element transition is used only when a view is given and the context is a
            // BaseActivity. The early return leaves KEY_FADE_OUT unset, so fadeOut stays false.
            view?.let {
                if (context is BaseActivity) {
                    val option = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            context, view, "test")
                    context.startActivity(intent, option.toBundle())
                    return
                }
            }

            // Every other launch fades in here and fades out in finish.
            intent.putExtra(KEY_FADE_OUT, true)
            context.startActivity(intent)
            // Only an Activity can override its pending transition, so other contexts launch
            // without the fade.
            if (context is Activity) {
                context.overridePendingTransition(R.anim.abc_fade_in, R.anim.empty)
            }
        }
    }

    override fun finish() {
        super.finish()
        if (fadeOut) {
            overridePendingTransition(R.anim.empty, R.anim.abc_fade_out)
        }
    }

    /**
     * -1 means no page has been selected yet. The save handler also reads this value as the
     * current page.
     */
    var previousPos = -1

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // instantiateItem returns the fragment already held for that position. Moving from page 2
        // to page 3 therefore resets page 2's view.
        if (previousPos != -1 && previousPos != position) {
            (adapter.instantiateItem(contentVP, previousPos) as PreviewItemFragment)
                    .resetView()
        }
        previousPos = position

        // Position 0 of 5 images shows "1 / 5".
        indicatorTV.text = "${position + 1} / ${images.size}"
    }

    /**
     * Lazy, so images is already decoded when the adapter is first built in onCreate.
     */
    val adapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return PreviewItemFragment.newInstance(images[position])
            }

            override fun getCount(): Int {
                return images.size
            }

            override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
                super.setPrimaryItem(container, position, obj)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_image_preview)
        ImmersionBar.with(this)
                .transparentBar()
                .init()

        images = Core.gson.fromJson(intent.getStringExtra(KEY_IMAGES),
                object : TypeToken<List<String>>() {}.type)

        index = intent.getIntExtra(KEY_INDEX, index)
        fadeOut = intent.getBooleanExtra(KEY_FADE_OUT, false)
        uniqueId = intent.getLongExtra(KEY_UNIQUE_ID, 0)

        contentVP.addOnPageChangeListener(this)
        contentVP.adapter = adapter
        contentVP.currentItem = index
        // Called directly so previousPos and the indicator are set even when the start page is 0
        // and no selection change fires.
        onPageSelected(index)

        indicatorTV.visibility = if (images.size <= 1) {
            View.GONE
        } else {
            View.VISIBLE
        }

        saveTV.gone()
        saveTV.onClick {
            // Disabled to block repeated taps. It is re-enabled when the save stream terminates or
            // when the load fails.
            saveTV.isEnabled = false
            // The millisecond timestamp gives each file a distinct name. The !! throws if the
            // external files directory is unavailable.
            val path = "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath}${File.separator}snapshot_${System.currentTimeMillis()}.jpg"
            // Captures saveRL as a bitmap shortly after the image has loaded into saveIV
            fun saveImage() {
                // it is the clicked view. The 200 ms delay lets saveIV draw the loaded drawable
                // before saveRL is captured.
                it?.postDelayed({
                    Observable.create<String> {
                        // The bitmap is taken from saveRL, the container, so the capture includes
                        // the layout around saveIV.
                        FileUtils.saveBitmap(this, FileUtils.getBitmapFromView(saveRL), path)
                        FileUtils.insertImageToMedia(path)
                        it.onNext(path)
                        it.onComplete()
                    }.asNet()
                            .doAfterTerminate {
                                saveTV.isEnabled = true
                            }
                            .subscribeNext {
                                SimpleToast.show("图片已保存到相册", true)
                            }
                }, 200)
            }

            // previousPos holds the selected page, so this reloads the image being viewed.
            Glide.with(this)
                    .load(images[previousPos])
                    .addListener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                        ): Boolean {
                            saveImage()
                            // Returning false lets Glide still put the drawable into saveIV, which
                            // the delayed capture depends on.
                            return false
                        }

                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                        ): Boolean {
                            // On failure no file is written; only the button is restored.
                            SimpleToast.show("图片失败")
                            saveTV.isEnabled = true
                            return false
                        }
                    })
                    .into(saveIV)
        }
    }
}
