// Stand-in for the SlimAdapter library (net.idik.lib.slimadapter), which no registry here serves:
// only the members this app calls, written from its calls.
package net.idik.lib.slimadapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import net.idik.lib.slimadapter.viewinjector.DefaultViewInjector

/**
 * A RecyclerView adapter over a list of any items: each item class is registered with a row
 * layout and an injector that binds it; the row type follows the item's class.
 */
open class SlimAdapter : AbstractSlimAdapter<SlimAdapter.SlimViewHolder>() {

    class SlimViewHolder(val injector: DefaultViewInjector, itemView: android.view.View) : RecyclerView.ViewHolder(itemView)

    private class Registration(val type: Class<*>, val layoutRes: Int, val injector: SlimInjector<Any?>)

    private val registrations = ArrayList<Registration>()
    private var diff = false

    inline fun <reified T> register(layoutRes: Int, injector: SlimInjector<T>): SlimAdapter =
        register(T::class.java, layoutRes, injector)

    @Suppress("UNCHECKED_CAST")
    fun <T> register(type: Class<T>, layoutRes: Int, injector: SlimInjector<T>): SlimAdapter {
        registrations.add(Registration(type, layoutRes, injector as SlimInjector<Any?>))
        return this
    }

    /**
     * Later updates are applied as item changes found by comparing the old and new items.
     */
    fun enableDiff(): SlimAdapter {
        diff = true
        return this
    }

    fun attachTo(recyclerView: RecyclerView): SlimAdapter {
        recyclerView.adapter = this
        return this
    }

    fun updateData(items: List<Any?>?): SlimAdapter {
        val old = data
        val new: MutableList<Any?>? = items?.toMutableList()
        data = new
        if (diff && old != null && new != null) {
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = old.size
                override fun getNewListSize() = new.size
                override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] == new[newPosition]
                override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] == new[newPosition]
            }).dispatchUpdatesTo(this)
        } else {
            notifyDataSetChanged()
        }
        return this
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        val index = registrations.indexOfFirst { it.type.isInstance(item) }
        check(index >= 0) { "No layout registered for ${item?.javaClass}" }
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlimViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(registrations[viewType].layoutRes, parent, false)
        return SlimViewHolder(DefaultViewInjector(view), view)
    }

    override fun onBindViewHolder(holder: SlimViewHolder, position: Int) {
        registrations[holder.itemViewType].injector.onInject(getItem(position), holder.injector)
    }

    companion object {
        @JvmStatic
        fun create(): SlimAdapter = SlimAdapter()

        @JvmStatic
        fun <T : SlimAdapter> create(type: Class<T>): T = type.newInstance()
    }
}
