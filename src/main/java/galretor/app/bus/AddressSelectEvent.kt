package galretor.app.bus

import galretor.app.model.Address

// 选中收货地址
data class AddressSelectEvent(val data: Address)
