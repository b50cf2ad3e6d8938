/*
 * Holds one product listing, mostly as nullable strings, and derives from it whether the item is a
 * bidding item, millisecond countdowns to its start and end, and a share path. Every derived
 * property is recomputed on each read from productType, status, endAt, availableAt and id, and the
 * countdowns also read the clock, so two reads rarely match. Some fields are var so callers can
 * update them in place.
 */
package galretor.app.model

import galretor.core.extensions.getDate

/**
 * As a data class, equals, hashCode and copy cover every constructor field, including the mutable
 * ones such as isCollect and myHighBid.
 */
data class Product (val id: String,
                    val price: String?,
                    val productType: String,
                    val productTypeText: String?,
                    val coverImage: Image?,
                    val totalStock: Int,            // 总量
                    val availableStock: Int,     // 库存
                    val productTitle: String?,
                    val title: String?,
                    val stockText: String?,
                    val teamupTypeText: String?,
                    val randomTypeText: String?,
                    val enabledAt: String?,
                    val number: String?,            //商品编码
                    val specType: String?,
                    val availableAt: String?,       //商品发售时间
                    val endAt: String?,
                    val buyCount: Int,                       //多少人购买
                    val buyLogs: List<BuyLog>?,
                    val detail: String?,
                    var isTimeLimit: Boolean,
                    val topImages: List<Image>?,
                    val detailImages: List<Image>?,
                    val minQuantity: Int,
                    val maxQuantity: Int,
                    val wechatButtons : WechatButtons?,
                    val merchant: Merchant?,
                    val buyButtonText: String?,
                    val live: Live?,
                    val maxPrice: String?,
                    var minPrice: String?,
                    val priceReductionCycle: Int,           //降价周期
                    val currentPriceEndAt: String?,
                    val maxStartAt: String?,
                    val minStartAt: String?,
                    val priceLogs: List<PriceLog>?,
                    val warningText: String?,
                    val isBacklist: Boolean,
                    val backlistText: String?,
                    val minTradePrice: String?,
                    val teamupSuccAt: String?,
                    val tags: List<Tag>?,
                    val video: Video?,
                    val metas: List<NameValue>?,
                    var myHighBid: String?,
                    var nextPrice: String?,
                    var isCollect: Boolean,
                    val status: String?,
                    val bidCount: String?,
                    val availableAtText: String?,
                    val endAtText: String?,
                    val statusText: String?,
                    val progress: Progress?,
                    val bidProductId: String?,
                    var availableChance: Int,
                    var availableChanceText: String?,
                    var history:List<BidHistory>?,
                    var bidCountText:String?,
                    val discountRule: List<DiscountRule>?,
                    var originPrice: String?
) {

    // Values compared exactly, and case-sensitively, against status and productType.
    companion object{
        const val StatusComingSoon = "comming_soon"     //即将开始
        const val StatusOnSale = "onsale"               //进行中
        const val StatusSellout = "sellout"             //已售罄
        const val StatusStop = "stop"
        const val StatusFinished = "finished"           //已结束
        const val StatusFail = "fail"                   //已流拍

        const val TypeAuction="auction"
        const val TypeTeamup = "teamup"
        const val TypeRelated = "related"
        const val TypeBidAuction = "bid_auction"
        const val TypeBidOffer = "bid_offer"
        const val TypeBidBestPrice = "bid_best_price"
        const val TypeMoment = "luckybox"
        const val TypeEvaluation = "evaluation"
    }

    val isTypeBid: Boolean
        get(){
            // Only these three types count as bid types, and TypeAuction is not one of them.
            return (productType == TypeBidAuction) || (productType == TypeBidOffer) || (productType == TypeBidBestPrice)
        }
    val isBiding : Boolean
        get(){
            // Both conditions must hold, so a bid_offer product whose status is stop gives false.
            return isTypeBid && status == StatusOnSale
        }

    //计算获取本地结束时间倒计时数据
    val localEndTimeDiff : Long
        get(){
            val now = System.currentTimeMillis()
            // An endAt sixty seconds ahead gives about 60000, and a past endAt gives a negative
            // value; if getDate yields null, 0 is used, which gives minus the current time.
            return (getDate(endAt)?.time ?: 0) - now
        }

    val localStartTimeDiff : Long
        get(){
            val now = System.currentTimeMillis()
            // Same rule as the end countdown, measured against availableAt.
            return (getDate(availableAt)?.time ?: 0) - now
        }
    //拼团和瞬购使用单独的页面路径
    val localShareUrl : String
        get(){
            // By default the product type itself is used as both path segments.
            var realType = productType
            if (realType == TypeTeamup){
                // Teamup products share the ordinary product detail page.
                realType = "product-detail"
            }

            // This checks productType, not realType, and cannot overlap the teamup case.
            if (productType == TypeMoment){
                realType = "moment"
            }

            // For id 42 and type teamup this gives /pages/product-detail/product-detail?id=42; the
            // id is inserted as is, without encoding.
            return "/pages/$realType/$realType?id=${id}"
        }

}
