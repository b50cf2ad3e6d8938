// Stand-in for the SlimAdapter library (net.idik.lib.slimadapter), which no registry here serves:
// only the members this app calls, written from its calls.
package net.idik.lib.slimadapter.ex.loadmore

import android.content.Context
import android.view.View

/**
 * Builds the footer views of a paged list. Nothing in this app attaches one to a list, so reload
 * has nothing to restart.
 */
abstract class SimpleLoadMoreViewCreator(context: Context) {

    abstract fun createLoadingView(): View?

    abstract fun createNoMoreView(): View?

    abstract fun createPullToLoadMoreView(): View?

    abstract fun createErrorView(): View?

    fun reload() {}
}
