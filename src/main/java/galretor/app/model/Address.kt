package galretor.app.model

// 收货地址
data class Address(
    val id: String? = null,
    var contact: String? = null,
    var mobile: String? = null,
    var province: String? = null,
    var city: String? = null,
    var district: String? = null,
    var detail: String? = null,
    var isDefault: Int = 0
) {
    /**
     * Marked in the list when it is the address already chosen for the order.
     */
    var localSelected: Boolean = false

    /**
     * The region as shown: province, city and district.
     */
    val localAddress: String
        get() = listOfNotNull(province, city, district).joinToString("")

    /**
     * The mobile as shown: 138****8000.
     */
    val localMobile: String?
        get() = mobile?.let { if (it.length == 11) it.replaceRange(3, 7, "****") else it }
}
