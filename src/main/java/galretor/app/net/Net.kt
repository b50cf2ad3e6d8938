/*
 * Exposes the app's server endpoints as one-line functions that each return an Observable of
 * NetResult. Each function packs its arguments into a map or model, turns it into a body with
 * toRequestBody, calls the matching method on the lazily built api, and converts the reply with
 * asNet. All calls share that single api instance. The header lambda reads Session.current each
 * time CoreNet invokes it, so the token sent is the one in the session at that moment.
 */
package galretor.app.net

import galretor.app.config.Config
import galretor.app.model.Address
import galretor.app.model.CheckoutResult
import galretor.app.model.Filter
import galretor.app.model.Product
import galretor.core.Core
import galretor.core.extensions.asNet
import galretor.core.extensions.toRequestBody
import galretor.core.net.CoreNet
import galretor.core.net.result.NetResult
import galretor.core.store.Session
import galretor.core.widget.ProgressRequestBody
import io.reactivex.Observable
import java.io.File
import top.zibin.luban.Luban

object Net {
    /**
     * Page size used by most paged calls when the caller gives none; getExternalCard uses 100
     * instead.
     */
    const val DefaultPerPage = 20

    /**
     * Built once on first use, with the lock making concurrent first calls share one instance.
     * Config.info.domain is read only then, so later domain changes don't reach this api. The base
     * is domain plus "api/v1/", so a domain ending in "/" yields ".../api/v1/".
     */
    private val api by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNet.createApi(Config.info.domain + "api/v1/", Api::class.java) {
            val headers = hashMapOf<String, String>()
            // With no current session the map stays empty and the request goes out with no
            // Authorization header; otherwise the value is "Bearer " followed by the user's
            // localToken.
            Session.current?.run {
                headers["Authorization"] = "Bearer " + user.localToken
            }
            headers
        }
    }

    fun getHomePage() = api.getHomePage().asNet()

    fun getBanners(slug: String) = api.getBanners(mapOf("slug" to slug).toRequestBody()).asNet()

    fun getTeamupTabs() = api.getTeamupTabs().asNet()

    /**
     * Paged list calls send "page" and "per_page" alongside their own fields, so page 2 with the
     * default sends per_page 20.
     */
    fun getTeamupIndex(filter: Filter?, page: Int, perPage: Int = DefaultPerPage) =
        api.getTeamupIndex(mapOf("filters" to filter, "page" to page, "per_page" to perPage).toRequestBody()).asNet()

    //搜索
    fun searchProduct(
        type: String,
        keyword: String,
        page: Int,
        perPage: Int = DefaultPerPage
    ) = api.searchProduct(type, mapOf("keyword" to keyword, "page" to page, "per_page" to perPage).toRequestBody()).asNet()

    fun getLiveIndex(
        status: String,
        page: Int,
        perPage: Int = DefaultPerPage
    ) = api.getLiveIndex(mapOf("live_status" to status, "page" to page, "per_page" to perPage).toRequestBody()).asNet()

    fun getQA() = api.getQA().asNet()

    /**
     * Endpoints with no parameters still get a body, built from an empty string.
     */
    fun getLastNotification() = api.getLastNotification("".toRequestBody()).asNet()
    fun readLastNotification(id: String) = api.readLastNotification(mapOf("id" to id).toRequestBody()).asNet()
    fun getNotifications(type: String, page: Int, perPage: Int = DefaultPerPage) =
        api.getNotifications(mapOf("type" to type, "page" to page, "per_page" to perPage).toRequestBody()).asNet()

    fun readNotification(id: String) = api.readNotification(mapOf("id" to id).toRequestBody()).asNet()
    fun readAllNotification() = api.readAllNotification("".toRequestBody()).asNet()

    fun updateProfile(
        name: String?,
        avatar: String?,
        birthday: String?,
        gender: String?
    ) = api.updateProfile(
        mapOf("name" to name, "avatar" to avatar, "birthday" to birthday, "gender" to gender).toRequestBody()
    ).asNet()

    fun loginWithWechat(code: String) = api.loginWechat(
        mapOf("auth_code" to code).toRequestBody()
    ).asNet()

    fun getAddresses() = api.getAddresses().asNet()

    fun getAddress(id: String) = api.getAddress(mapOf("id" to id).toRequestBody()).asNet()

    /**
     * The choice rests only on the id: null or "" creates a new address, while any other id
     * updates it. Either way the whole Address object is serialized as the body.
     */
    fun createOrUpdateAddress(address: Address) = if (address.id.isNullOrEmpty()) {
        api.createAddress(address.toRequestBody()).asNet()
    } else {
        api.updateAddress(address.toRequestBody()).asNet()
    }

    fun deleteAddress(id: String) = api.deleteAddress(mapOf("id" to id).toRequestBody()).asNet()

    fun setDefaultAddress(id: String) = api.setDefaultAddress(mapOf("id" to id).toRequestBody()).asNet()

    fun loginMobileCode(token: String) = api.loginMobileCode(mapOf("client_token" to token).toRequestBody()).asNet()

    fun sendCode(mobile: String) = api.sendCode(mapOf("mobile" to mobile).toRequestBody()).asNet()

    fun login(mobile: String, code: String) = api.login(
        mapOf("mobile" to mobile, "sms_code" to code).toRequestBody()
    ).asNet()

    fun getProfile() = api.getProfile().asNet()

    // Compresses the image first, then uploads the compressed file
    fun uploadImage(file: File, progressCallback: (progress: Int) -> Unit = {}) = Observable.just(file)
        .map { Luban.with(Core.instance).load(it).ignoreBy(100).get().firstOrNull()?.path ?: "" }
        .flatMap {
            // The map key smuggles a filename into the multipart part header, producing
            // name="file"; filename="<original name>". The name comes from the source file even
            // though the bytes come from the compressed one. ProgressRequestBody reports upload
            // progress through progressCallback.
            api.uploadImage(
                mapOf("file\"; filename=\"" + file.name + "\"" to ProgressRequestBody(File(it), progressCallback))
            )
        }.asNet()

    fun getEvaluation(page: Int, perPage: Int = DefaultPerPage) = api.getEvaluation(
        mapOf("page" to page, "per_page" to perPage).toRequestBody()
    ).asNet()

    fun getRelated(page: Int, perPage: Int = DefaultPerPage) = api.getRelated(
        mapOf("page" to page, "per_page" to perPage).toRequestBody()
    ).asNet()

    fun getProduct(type: String, id: String): Observable<NetResult<Product>> {
        // The literal id "current" asks for the "current" action; any real id asks for "detail".
        val action = if (id != "current") "detail" else "current"
        // The three bid variants share one server path. For example, type "bid_auction" with id
        // "42" calls getProduct("bid", "detail", {id: 42}), while any other type is passed through
        // unchanged.
        when (type) {
            "bid_offer", "bid_auction", "bid_best_price" -> return api.getProduct(
                "bid", action, mapOf("id" to id).toRequestBody()
            ).asNet()
        }
        return api.getProduct(type, action, mapOf("id" to id).toRequestBody())
            .asNet()
    }


    /**
     * Places an order for a single product: the product, quantity and price go into an array with
     * one entry under "products".
     */
    fun createOrder(
        type: String,
        id: String,
        price: String, quantity: Int,
        addressId: String,
        payment: String
    ) = api.createOrder(
        mapOf(
            "order_type" to type,
            "payment_method" to payment,
            "address_id" to addressId,
            "products" to arrayOf(mapOf("product_id" to id, "quantity" to quantity, "price" to price))
        ).toRequestBody()
    ).asNet()

    /**
     * When price is left null, the "price" key is still in the map with a null value.
     */
    fun checkoutProduct(type: String, id: String, quantity: Int, price: String? = null): Observable<NetResult<CheckoutResult>> {
        return api.checkoutProduct(
            mapOf("id" to id, "type" to type, "quantity" to quantity, "price" to price).toRequestBody()
        ).asNet()
    }

    /**
     * Like getProduct, the sentinel id "last" selects the "last" action, and any other id selects
     * "detail"; the id is sent in the body in both cases.
     */
    fun getOrder(id: String) =
        api.getOrder(if (id == "last") "last" else "detail", mapOf("id" to id).toRequestBody()).asNet()

    fun getOrders(filter: Filter, page: Int, perPage: Int = DefaultPerPage) =
        api.getOrders(mapOf("filters" to filter, "page" to page, "per_page" to perPage).toRequestBody()).asNet()

    /**
     * The type goes into the endpoint call itself rather than the body, while the product id,
     * optional keyword and paging go in the body.
     */
    fun getCheckList(
        id: String,
        type: String,
        keyword: String?,
        page: Int,
        perPage: Int = DefaultPerPage
    ) =
        api.getCheckList(
            type,
            mapOf(
                "product_id" to id,
                "keyword" to keyword,
                "page" to page,
                "per_page" to perPage
            ).toRequestBody()
        ).asNet()

    /**
     * Unlike getCheckList, type travels inside the body next to id.
     */
    fun getReport(
        id: String,
        type: String,
        keyword: String?,
        page: Int,
        perPage: Int = DefaultPerPage
    ) =
        api.getReport(
            mapOf(
                "id" to id,
                "type" to type,
                "keyword" to keyword,
                "page" to page,
                "per_page" to perPage
            ).toRequestBody()
        ).asNet()

    fun cancelOrder(id: String) = api.cancelOrder(mapOf("id" to id).toRequestBody()).asNet()

    fun payOrder(id: String, payment: String) = api.payOrder(mapOf("id" to id, "payment_method" to payment).toRequestBody()).asNet()

    fun getInit() = api.getInit("".toRequestBody()).asNet()

    fun getCarmiList(id: String, page: Int, perPage: Int = DefaultPerPage) =
        api.getCarmiList(
            mapOf("id" to id, "page" to page, "per_page" to perPage).toRequestBody()
        ).asNet()

    /**
     * The platform is always sent as "android".
     */
    fun getVersion() = api.getVersion(mapOf("platform" to "android").toRequestBody()).asNet()

    fun getExternalCardOptions() = api.getExternalCardOptions("".toRequestBody()).asNet()

    /**
     * Every filter is optional, and the server receives them under its own names, e.g. orderBy as
     * "orderbys". Pages hold 100 items unless told otherwise.
     */
    fun getExternalCard(
        tradeType: String? = null, sport: String? = null,
        orderBy: String? = null, minPrice: Int? = null,
        maxPrice: Int? = null, keyword: String? = null, page: Int, perPage: Int = 100
    ) =
        api.getExternalCard(
            mapOf(
                "trade_type" to tradeType,
                "sport" to sport,
                "orderbys" to orderBy,
                "min_price" to minPrice,
                "max_price" to maxPrice,
                "keyword" to keyword,
                "page" to page,
                "per_page" to perPage
            ).toRequestBody()
        ).asNet()

    fun feedback(content: String) = api.feedback(mapOf("content" to content).toRequestBody()).asNet()

    fun getBidTab() = api.getBidTab("".toRequestBody()).asNet()

    fun getBidProducts(filter: Filter?, page: Int, perPage: Int = DefaultPerPage) =
        api.getBidProducts(mapOf("filters" to filter, "page" to page, "per_page" to perPage).toRequestBody()).asNet()

    /**
     * One call flips the collect state, so the caller needs the reply to learn the new state.
     */
    fun toggleProductCollect(id: String) =
        api.toggleProductCollect(mapOf("id" to id).toRequestBody()).asNet()

    /**
     * commitBidPrice submits a bid for the product id, and checkBidPrice sends just the id.
     */
    fun commitBidPrice(id: String, price: String) =
        api.commitBidPrice(mapOf("id" to id, "price" to price).toRequestBody()).asNet()

    fun checkBidPrice(id: String) = api.checkBidPrice(mapOf("id" to id).toRequestBody()).asNet()

    fun getBidPriceHistory(id: String, page: Int, perPage: Int = DefaultPerPage) =
        api.getBidPriceHistory(mapOf("id" to id, "page" to page, "per_page" to perPage).toRequestBody()).asNet()

    fun getCollectList(keyword: String? = null, status: String? = null, page: Int, perPage: Int = DefaultPerPage) =
        api.getCollectList(mapOf("keyword" to keyword, "status" to status, "page" to page, "per_page" to perPage).toRequestBody()).asNet()

    /**
     * Passes an absolute URL on another host along with two keys, so this request bypasses the
     * "api/v1/" base.
     */
    fun getPGYVersion() = api.getPGYVersion(
        "https://www.pgyer.com/apiv2/app/check",
        "YOUR_PGYER_API_KEY",
        "YOUR_PGYER_APP_KEY"
    ).asNet()
}
