// Stand-in for NetEase Qiyu's MessageService (com.qiyukf.unicorn.api.msg), which no registry here
// serves: with no chat service, sendProductMessage sends nothing and keeps the card in lastProduct.
package com.qiyukf.unicorn.api.msg

import com.qiyukf.unicorn.api.ProductDetail

object MessageService {
    var lastProduct: ProductDetail? = null

    @JvmStatic
    fun sendProductMessage(detail: ProductDetail?) { lastProduct = detail }
}
