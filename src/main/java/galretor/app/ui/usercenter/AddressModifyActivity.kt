/*
 * Lets the user create or edit an address (contact, mobile, region, detail and a default flag) and
 * save it to the server. setup decodes the optional JSON extra into the `address` field, fills the
 * views from it, and wires text watchers so the save button is enabled only while all four text
 * fields are non-blank. Region choices are read from the bundled `address.txt` asset into three
 * parallel lists that the option picker needs. save copies the views back into `address` and calls
 * `Net.createOrUpdateAddress`; when the `order` extra is true it also posts an
 * `AddressSelectEvent` before finishing.
 */
package galretor.app.ui.usercenter

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.bigkoo.pickerview.OptionsPickerView
import com.google.gson.reflect.TypeToken
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import galretor.app.R
import galretor.app.bus.AddressSelectEvent
import galretor.app.model.Address
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.Core
import galretor.core.bus.RxBus
import galretor.core.extensions.asNet
import galretor.core.extensions.bindExtra
import galretor.core.extensions.isNotNull
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toastOnError
import galretor.core.extensions.withLoading
import galretor.core.utils.KeyboardUtils
import io.reactivex.Observable
import kotlin.math.max
import kotlinx.android.synthetic.main.activity_address_modify.*
import org.jetbrains.anko.onClick
import org.json.JSONObject

class AddressModifyActivity : BaseActivity() {
    /**
     * Gson JSON of an Address; when null or empty, a new blank Address is edited instead.
     */
    val addressStr: String? by bindExtra("address")
    /**
     * Only the value true changes behaviour: the button label becomes "保存并使用" and a successful
     * save posts the selection event; null and false both act as a plain save.
     */
    val order: Boolean? by bindExtra("order")

    lateinit var address: Address
    lateinit var provinces: ArrayList<String>
    /**
     * Parallel to provinces: cities[p] lists the cities of provinces[p], and counties[p][c] lists
     * the districts of cities[p][c].
     */
    lateinit var counties: ArrayList<ArrayList<ArrayList<String>>>
    lateinit var cities: ArrayList<ArrayList<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_modify)
        setup()
    }

    private fun setup() {

        backIV.onClick { finish() }
        titleTV.text = "地址管理"
        bottomTV.text = if (order == true) "保存并使用" else "保存"
        bottomTV.onClick { save() }

        contactET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                inflateSaveButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        mobileET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                inflateSaveButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        addressTV.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                inflateSaveButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        detailET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                inflateSaveButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // The lambda reads `address`, which is assigned two lines below; it works because the
        // switch is first changed in inflateAddress, after that assignment.
        switchS.setOnCheckedChangeListener { _, isChecked -> address.isDefault = if (isChecked) 1 else 0 }

        // The decoded Address replaces the default one and is kept for the whole screen, so the
        // switch listener, the picker and save all mutate this one object.
        address = if (addressStr.isNullOrEmpty()) Address() else Core.gson.fromJson(addressStr, Address::class.java)
        inflateAddress()

        prepareGeneralAddressData()
    }

    private fun inflateAddress() {
        contactET.setText(address.contact)
        mobileET.setText(address.mobile)
        addressTV.text = address.localAddress
        detailET.setText(address.detail)
        switchS.isChecked = address.isDefault == 1
        // An address that already has an id and is the default locks the switch, so it cannot be
        // turned off here.
        if (switchS.isChecked && address.id.isNotNull()) {
            switchS.isEnabled = false // 已保存的默认地址不能取消默认
        }
    }

    private fun inflateSaveButton() {
        // Called by every watcher, and also indirectly by inflateAddress, whose setText calls fire
        // the watchers, so the initial button state matches prefilled content.
        bottomTV.isEnabled = isContentValid()
    }

    private fun isContentValid(): Boolean {
        return !contactET.text.isBlank()
            && !mobileET.text.isBlank()
            && !addressTV.text.isBlank()
            && !detailET.text.isBlank()
    }

    private fun save() {
        address.contact = contactET.text.toString()
        address.detail = detailET.text.toString()
        address.mobile = mobileET.text.toString()
        address.isDefault = if (switchS.isChecked) 1 else 0

        KeyboardUtils.hideKeyboard(this)
        Net.createOrUpdateAddress(address).bindToLifecycle(this).withLoading(this).toastOnError().subscribeNext {
            // For a new address (empty id) the object returned by the server is posted, since it
            // carries server-side data; an existing address posts the local copy. A null `data`
            // skips the event but still finishes.
            if (order == true && it.data != null) {
                RxBus.defaultBus.post(AddressSelectEvent(if (address.id.isNullOrEmpty()) it.data!! else address))
            }
            finish()
        }
    }

    private fun selectGeneralAddress() {
        // indexOf returns -1 when the stored name is absent or null, and max clamps that to 0. For
        // example, a new address with no province opens the picker at 0, 0, 0, the first entry of
        // each list.
        val options1 = max(provinces.indexOf(address.province), 0)
        val options2 = max(cities[options1].indexOf(address.city), 0)
        val options3 = max(counties[options1][options2].indexOf(address.district), 0)
        KeyboardUtils.hideKeyboard(this)

        // The lambda's indices shadow the outer options1..3; they are the picker's final
        // selection, not the preselected positions.
        val pvOptions = OptionsPickerView.Builder(this, OptionsPickerView.OnOptionsSelectListener { options1, options2, options3, v ->
            val province = provinces[options1]
            val city = cities[options1][options2]
            val district = counties[options1][options2][options3]

            address.province = province
            address.city = city
            address.district = district

            // Assigning addressTV fires its watcher, so choosing a region can enable the save
            // button.
            addressTV.text = address.localAddress
        })
            .isCenterLabel(false)
            .setDividerColor(Color.DKGRAY)
            .setContentTextSize(21)
            .setCancelColor(resources.getColor(R.color.text_main))
            .setSubmitColor(resources.getColor(R.color.colorPrimary))
            .setBackgroundId(0x30000000) //设置外部遮罩颜色
            .setDecorView(null)
            .setSelectOptions(options1, options2, options3)
            .build()

        // The three lists must be index-aligned, as built in prepareGeneralAddressData, for the
        // linked columns to show matching entries.
        pvOptions.setPicker(provinces, cities, counties)
        pvOptions.show()
    }

    private fun prepareGeneralAddressData() {
        // provinces, cities and counties are assigned only inside this block, off the main thread;
        // the address field opens selectGeneralAddress, which reads them, only once it has run.
        Observable.create<Boolean> { emitter ->
            val inputReader = assets.open("address.txt").bufferedReader()
            // `use` closes the reader after the whole asset has been read into one string.
            val inputString = inputReader.use { it.readText() }
            val json = JSONObject(inputString)

            // The JSON holds the province list under "p", a map from province to cities under "c",
            // and a map from "province-city" to districts under "a".
            val provinceArray = json.optJSONArray("p")
            val cityMap = json.optJSONObject("c")
            val districtMap = json.optJSONObject("a")

            provinces = Core.gson.fromJson(provinceArray.toString(), object : TypeToken<ArrayList<String>>() {}.type)

            cities = arrayListOf()
            counties = arrayListOf()

            for (province in provinces) {
                val cityArray = cityMap.optJSONArray(province)

                val citiesOne: ArrayList<String> =
                    Core.gson.fromJson(cityArray.toString(), object : TypeToken<ArrayList<String>>() {}.type)
                cities.add(citiesOne)

                val countiesGroup: ArrayList<ArrayList<String>> = arrayListOf()
                for (city in citiesOne) {
                    // For province "A" and city "B", this key is "A-B".
                    val key = "$province-$city"
                    val districtArray = districtMap.optJSONArray(key)
                    // When no district list exists for the key, the city name becomes the only
                    // district.
                    val countiesOne: ArrayList<String> = Core.gson.fromJson(districtArray?.toString() ?: "[$city]",
                        object : TypeToken<ArrayList<String>>() {}.type)
                    // Every district list gets "其它区" appended. For example, the fallback turns
                    // city "B" into ["B", "其它区"].
                    countiesOne.add("其它区")
                    countiesGroup.add(countiesOne)
                }

                counties.add(countiesGroup)
            }

            // Emits once after all three lists are filled; the subscriber attaches the region
            // click handler only then.
            emitter.onNext(true)
            emitter.onComplete()
        }.asNet().subscribeNext { addressTV.onClick { selectGeneralAddress() } }
    }

}
