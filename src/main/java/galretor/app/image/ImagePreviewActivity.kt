/*
 * Shows the images from ImagePickerActivity.cache in a full-screen pager, with a horizontal strip
 * of thumbnails below it that follows the pager and can be reordered by dragging. The pager and
 * the strip both read the one shared images list, so a drag swaps entries in place and dropping a
 * thumbnail refreshes the pager. onPageSelected is the single place that updates index and
 * previousPos, resets the page being left and redraws the strip highlight. The check icon flips
 * isChecked on the current image. Continue writes the list back to the cache, posts
 * ImagePreviewNextEvent and finishes.
 */
package galretor.app.image

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration

import galretor.app.R
import galretor.app.bus.ImagePreviewNextEvent
import galretor.app.image.entity.LocalMedia
import galretor.app.ui.BaseActivity
import galretor.app.widget.CenterLayoutManager
import galretor.core.annotation.Backable
import galretor.core.bus.RxBus
import galretor.core.extensions.image
import galretor.core.extensions.toVisibility
import galretor.core.extensions.visible

import java.util.Collections

import kotlinx.android.synthetic.main.activity_image_preview.*

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.onClick

@Backable
class ImagePreviewActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    /**
     * Position of the page on screen; only onPageSelected writes it, and the check toggle and
     * onSelectedChange read it.
     */
    var index: Int = 0

    /**
     * Both adapters read this list, so reordering it in place is what makes the pager and the
     * strip follow a drag together.
     */
    var images: ArrayList<LocalMedia> = ArrayList()
    /**
     * Last selected page, or -1 before the first selection; its fragment is reset once another
     * page is chosen.
     */
    var previousPos = -1

    val adapter: FragmentPagerAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment =
                PreviewItemFragment.newInstance(images[position])

            override fun getCount(): Int = images.size

            // Pages are kept by their image, so a change of the strip's order moves them with it.
            override fun getItemId(position: Int): Long = images[position].hashCode().toLong()

            /**
             * Reporting every page as moved makes notifyDataSetChanged place all pages again, and
             * getItemId lets each existing fragment be found by its image.
             */
            override fun getItemPosition(obj: Any): Int = POSITION_NONE
        }
    }

    val selectedAdapter: SlimAdapter by lazy {
        SlimAdapter.create(SlimAdapterEx::class.java)
            .register(R.layout.item_image_preview_selected, object : SlimInjector<LocalMedia> {
                override fun onInject(data: LocalMedia, injector: IViewInjector<*>) {
                    injector.image(R.id.image, data.path)
                    // The thumbnail is highlighted when its image is on the pager's current page;
                    // each page change calls notifyDataSetChanged, so the highlight moves with it.
                    injector.selected(R.id.image, images.indexOf(data) == viewPager.currentItem)
                        .clicked(R.id.image, View.OnClickListener {
                            // onPageSelected is called directly because ViewPager sends no
                            // callback when pos is already the current page, and the strip must
                            // still be synced.
                            if (images.contains(data)) {
                                val pos = images.indexOf(data)
                                viewPager.setCurrentItem(pos, false)
                                onPageSelected(pos)
                            }
                        })
                }
            })
            .attachTo(
                findViewById<RecyclerView>(R.id.selectedRecyclerView).apply {
                    layoutManager = CenterLayoutManager(
                        this@ImagePreviewActivity, RecyclerView.HORIZONTAL, false)
                    addItemDecoration(SelectedItemDecoration(this@ImagePreviewActivity))
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        // A null cache is treated as an empty list, which closes the screen at once.
        images.addAll(ImagePickerActivity.cache ?: arrayListOf())
        if (images.isEmpty()) {
            finish()
            return
        }
        setup()
    }

    private fun setup() {
        rightIV.visible()
        rightIV.setImageResource(R.drawable.image_check)
        rightIV.onClick {
            // Only the current image is toggled; the count and the continue button are then
            // recomputed from the whole list.
            images[index].isChecked = !images[index].isChecked
            onSelectedChange()
        }
        continueTV.onClick {
            // Hands back the list in its dragged order, with the checks made here.
            ImagePickerActivity.cache = images
            RxBus.defaultBus.post(ImagePreviewNextEvent())
            finish()
        }

        viewPager.addOnPageChangeListener(this)
        viewPager.adapter = adapter
        // index is still 0 here, so the preview always opens on the first image; the explicit call
        // sets the check icon and strip highlight for it.
        viewPager.currentItem = index
        onPageSelected(index)

        // Drag directions are left and right and swipe directions are 0, so thumbnails can only be
        // dragged sideways.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // onMove runs once for each step of a drag, so moving item 0 to 2 swaps 0 with 1,
                // then 1 with 2.
                Collections.swap(
                    images,
                    viewHolder.layoutPosition,
                    target.layoutPosition
                )
                selectedAdapter.notifyItemMoved(
                    viewHolder.layoutPosition,
                    target.layoutPosition
                )
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                selectedAdapter.notifyDataSetChanged()
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Once dropped, the pager shows the new order and the page it is on is synced.
                adapter.notifyDataSetChanged()
                onPageSelected(viewPager.currentItem)
            }

            override fun isItemViewSwipeEnabled(): Boolean = super.isItemViewSwipeEnabled()
        }).attachToRecyclerView(selectedRecyclerView)

        selectedAdapter.updateData(images)
    }

    private fun onSelectedChange() {
        // Counts checks over all images, not just the current one; with none checked the badge is
        // hidden and continue is disabled.
        val selectedCount = images.filter { it.isChecked }.size
        rightIV.isSelected = images[index].isChecked
        continueCountTV.visibility = (selectedCount > 0).toVisibility()
        continueCountTV.text = selectedCount.toString()
        continueTV.isEnabled = selectedCount > 0
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int, positionOffset: Float, positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        // instantiateItem returns the fragment already made for previousPos, which is then reset.
        if (previousPos != -1 && previousPos != position) {
            (adapter.instantiateItem(
                viewPager,
                previousPos
            ) as PreviewItemFragment).resetView()
        }

        // Guards against a position past the end of the list; index and previousPos then keep
        // their old values.
        if (images.isEmpty() ||
            images.size <= position
        ) {
            return
        }

        index = position
        rightIV.isSelected = images[position].isChecked

        previousPos = position

        syncSelectedImageState()
    }

    private fun syncSelectedImageState() {
        selectedAdapter.notifyDataSetChanged()

        // Scrolls to the first thumbnail equal to the current image, e.g. current item 3 scrolls
        // the strip to 3.
        val index = images.indexOf(images[viewPager.currentItem])
        if (index >= 0) {
            selectedRecyclerView.smoothScrollToPosition(index)
        }
    }

    /**
     * Adds a transparent border of width 8 around each thumbnail.
     */
    class SelectedItemDecoration(
        context: Context
    ) : Y_DividerItemDecoration(context) {

        override fun getDivider(itemPosition: Int): Y_Divider {
            return Y_DividerBuilder().apply {
                // Only the first item gets a left line, so each gap between neighbours is a single
                // 8, from the right line of the item before it.
                if (itemPosition == 0) {
                    setLeftSideLine(true, 0, 8f, 0f, 0f)
                }
                setRightSideLine(true, 0, 8f, 0f, 0f)
                setTopSideLine(true, 0, 8f, 0f, 0f)
                setBottomSideLine(true, 0, 8f, 0f, 0f)
            }.create()
        }
    }
}
