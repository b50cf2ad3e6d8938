/*
 * Supplies the footer views for a SlimAdapter load-more list, one TextView per state (loading,
 * pull to load more, no more, error). The hint strings and padding are public vars and are read
 * each time a view is built, so they must be set before the base class asks for a view. Three of
 * the views share one layout-params object and one text style. The no-more view is sized zero by
 * zero, and the error view retries when tapped.
 */
package galretor.core.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.idik.lib.slimadapter.ex.loadmore.SimpleLoadMoreViewCreator
import org.jetbrains.anko.textColor

class LoadMoreCreator(context: Context) : SimpleLoadMoreViewCreator(context) {
    var context = context
    var loadingHint: CharSequence = "正在加载更多..."
    var noMoreHint: CharSequence = "No MORE."
    var pullToLoadMoreHint: CharSequence = "正在加载更多..."
    var errorHint: CharSequence = "出错啦 点击重试..."
    /**
     * Padding in pixels, applied to all four sides of each visible footer view.
     */
    var padding = 24

    /**
     * One instance is given to all three visible views: full width, height fitting the text.
     */
    private val params = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    /**
     * Gives the no-more footer zero width and height, so it takes no space.
     */
    val paramsZero = ViewGroup.LayoutParams(0, 0)

    override fun createLoadingView(): View? {
        return TextView(context).apply {
            textColor = Color.parseColor("#99ffffff")
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            text = loadingHint
            layoutParams = params
        }
    }

    override fun createNoMoreView(): View? {
        return TextView(context).apply {
            // No text or style is set here, so reaching the end of the list shows nothing.
            layoutParams = paramsZero
        }
    }

    override fun createPullToLoadMoreView(): View? {
        return TextView(context).apply {
            textColor = Color.parseColor("#99ffffff")
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            text = pullToLoadMoreHint
            layoutParams = params
        }
    }

    override fun createErrorView(): View? {
        return TextView(context).apply {
            textColor = Color.parseColor("#99ffffff")
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            text = errorHint
            // A tap on the error footer calls the inherited reload().
            setOnClickListener {
                reload()
            }
            layoutParams = params
        }
    }

}
