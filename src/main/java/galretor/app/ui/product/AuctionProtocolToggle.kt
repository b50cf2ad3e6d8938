/*
 * Protocol dialog callback: passing true turns off Prefs.showAuctionProtocol, and false leaves it
 * unchanged.
 */
package galretor.app.ui.product

import galretor.core.store.Prefs

// 拍卖协议弹窗的回调
val AuctionProtocolToggle = { isNotChecked: Boolean ->
    if (isNotChecked) {
        Prefs.showAuctionProtocol = false
    }
    Unit
}
