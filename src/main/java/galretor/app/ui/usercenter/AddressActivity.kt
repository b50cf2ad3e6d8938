/*
 * Lists the user's saved addresses and lets them add, edit or delete them, and optionally pick one
 * for an order. `onResume` fetches the list, marks the address whose id matches the `id` extra,
 * puts default addresses first and hands the list to the diffing adapter. When the `order` extra
 * is true, tapping a row posts `AddressSelectEvent`; `setup` subscribes to that same event and
 * finishes this screen. Rows swipe open through `ItemTouchHelperExtension` to reveal edit and
 * delete actions, and a successful delete triggers a full reload.
 */
package galretor.app.ui.usercenter

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import galretor.app.R
import galretor.app.bus.AddressSelectEvent
import galretor.app.model.Address
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.Core
import galretor.core.bus.RxBus
import galretor.core.extensions.bindExtra
import galretor.core.extensions.isNull
import galretor.core.extensions.onRXEvent
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toastOnError
import galretor.core.extensions.visible
import galretor.core.extensions.with
import galretor.core.extensions.withLoading
import galretor.core.widget.ItemTouchHelper.ItemTouchHelperCallback
import galretor.core.widget.ItemTouchHelper.ItemTouchHelperExtension
import galretor.core.wrapper.EmptyWrapper
import kotlinx.android.synthetic.main.activity_address.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class AddressActivity : BaseActivity() {

    val id: String by bindExtra("id")

    val order: Boolean by bindExtra("order")

    /**
     * Built lazily, so the first access attaches it to `contentRV`. That access comes from
     * `loadData`, which runs after `setContentView` has already inflated the list.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create().enableDiff()
            .registerEmpty().registerExtraSpace()
            .register<Address>(R.layout.item_address) { data, injector ->
                injector.visibility(R.id.defaultF, (data.isDefault == 1).toVisibility())
                    .visibility(R.id.selectedIV, data.localSelected.toVisibility())
                    .text(R.id.mainAddressTV, data.province + data.city + data.district)
                    .text(R.id.subAddressTV, "" + data.detail)
                    .text(R.id.nameTV, data.contact + " " + data.localMobile)
                    .clicked(R.id.contentLL) {
                        // Outside order mode, a row tap does nothing; inside it, the posted event
                        // also reaches `onRXEvent` in `setup`, which closes this screen.
                        if (order) {
                            RxBus.defaultBus.post(AddressSelectEvent(data))
                        }
                    }
                    .clicked(R.id.modifyTV) {
                        // The edit screen receives the whole address as a JSON string produced by
                        // `Core.gson`.
                        startActivity<AddressModifyActivity>(
                            "address" to Core.gson.toJson(data),
                            "order" to order
                        )
                    }
                    .clicked(R.id.deleteTV) {
                        // Any swiped-open row is closed first, so the reloaded list is not left
                        // showing a revealed action.
                        touchHelper.closeOpened()
                        deleteAddress(data)
                    }
            }
            .attachTo(contentRV.apply { layoutManager = LinearLayoutManager(this@AddressActivity) })
    }

    /**
     * Assigned in `setup` during `onCreate`, before any delete tap can reach `closeOpened`.
     */
    lateinit var touchHelper: ItemTouchHelperExtension

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)

        setup()
    }

    private fun setup() {

        titleTV.text = "地址管理"

        backIV.visible()
        backIV.onClick {
            finish()
        }

        refreshL.setOnRefreshListener {
            loadData()
        }
        // Only pull-to-refresh is used; the whole list arrives in one request, so paging is
        // switched off.
        refreshL.setEnableLoadMore(false)

        bottomTV.onClick {
            startActivity<AddressModifyActivity>("order" to order)
        }

        val callback = ItemTouchHelperCallback()
        touchHelper = ItemTouchHelperExtension(callback)
        //attach recyclerView
        touchHelper.attachToRecyclerView(contentRV)

        onRXEvent(AddressSelectEvent::class.java) {
            finish()
        }
    }

    /**
     * Reloading on every resume covers the first load and also picks up changes made in
     * `AddressModifyActivity`.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        Net.getAddresses()
            .with(stateL, refreshL, adapter.data.isNull()) {
                loadData()
            }
            .bindToLifecycle(this)
            .subscribeNext {
                it.data?.forEach { address ->
                    address.localSelected = id == address.id
                }
                adapter.updateData(ArrayList<Any>().apply {
                    // Kotlin's sort is stable, so `isDefault` 1 moves ahead while the rest keep
                    // server order: [A(0), B(1), C(0)] becomes [B, A, C].
                    addAll((it.data ?: emptyList()).sortedByDescending { it.isDefault })
                    // A null or empty result becomes a single `EmptyWrapper`, shown by the layout
                    // registered through `registerEmpty`.
                    if (isEmpty()) {
                        add(EmptyWrapper())
                    }
                })
            }
    }

    private fun deleteAddress(address: Address) {
        // `!!` throws if the address has no id.
        Net.deleteAddress(address.id!!)
            .bindToLifecycle(this)
            .withLoading(this)
            .toastOnError()
            .subscribeNext {
                // After a successful delete, the list is fetched again rather than having the row
                // removed locally.
                loadData()
            }
    }
}
