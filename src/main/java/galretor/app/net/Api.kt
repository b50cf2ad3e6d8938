/*
 * Declares the Retrofit endpoints the app calls. Each one is a POST whose relative path resolves
 * against the client's base URL, except getPGYVersion, which is given a full URL. Most methods
 * take a prebuilt RequestBody, so the caller builds and encodes the fields. Every call returns an
 * RxJava Observable of NetResult, whose type argument is the expected payload: PageResult for
 * paged lists, and Any where no specific payload type is declared. Path parameters let one method
 * serve several resource prefixes.
 */
package galretor.app.net

import galretor.app.model.Address
import galretor.app.model.Banner
import galretor.app.model.BargainResult
import galretor.app.model.BidLog
import galretor.app.model.CardItem
import galretor.app.model.CardOption
import galretor.app.model.CheckoutResult
import galretor.app.model.ExternalCard
import galretor.app.model.HomeResult
import galretor.app.model.Image
import galretor.app.model.Live
import galretor.app.model.Notification
import galretor.app.model.Order
import galretor.app.model.OrderResult
import galretor.app.model.Product
import galretor.app.model.QA
import galretor.app.model.ReportItem
import galretor.app.model.TabData
import galretor.app.model.TabSections
import galretor.app.model.Version
import galretor.app.net.result.LoginResult
import galretor.app.net.result.PageResult
import galretor.core.model.User
import galretor.core.net.result.NetResult

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Url

interface Api {

    /**
     * The payload is declared as Any, so no field of the reply is mapped to a model type here.
     */
    @POST("init")
    fun getInit(@Body body: RequestBody): Observable<NetResult<Any>>

    /**
     * This method has no body parameter, so Retrofit sends the POST with an empty body; getQA,
     * getAddresses, getProfile and getTeamupTabs work the same way.
     */
    @POST("app/homepage")
    fun getHomePage(): Observable<NetResult<HomeResult>>

    @POST("banner/get-by-slug")
    fun getBanners(@Body body: RequestBody): Observable<NetResult<List<Banner>>>

    @POST("collection/index")
    fun getCollectList(@Body body: RequestBody): Observable<NetResult<PageResult<Product>>>

    @POST("collection/toggle")
    fun toggleProductCollect(@Body body: RequestBody): Observable<NetResult<Any>>



    /**
     * All three login variants share the LoginResult reply. They differ only in endpoint and in
     * the fields the caller puts in the body.
     */
    @POST("auth/login-with-sms-code")
    fun login(@Body body: RequestBody): Observable<NetResult<LoginResult>>
    @POST("auth/login-with-mobile-code")
    fun loginMobileCode(@Body body: RequestBody): Observable<NetResult<LoginResult>>

    @POST("auth/login-with-wechat")
    fun loginWechat(@Body body: RequestBody): Observable<NetResult<LoginResult>>


    @POST("send-sms-code")
    fun sendCode(@Body body: RequestBody): Observable<NetResult<Any>>



    @POST("order/index")
    fun getOrders(@Body body: RequestBody): Observable<NetResult<PageResult<Order>>>

    /**
     * Both values fill the template, so type "a" and suffix "b" post to a/b. Retrofit URL-encodes
     * path values, so a slash inside suffix becomes %2F instead of starting a new segment.
     */
    @POST("{type}/{suffix}")
    fun getProduct(@Path("type") type:String, @Path("suffix") suffix:String, @Body body: RequestBody): Observable<NetResult<Product>>

    /**
     * Same substitution as getProduct, with the first segment fixed to order.
     */
    @POST("order/{suffix}")
    fun getOrder(@Path("suffix") suffix:String, @Body body: RequestBody): Observable<NetResult<Order>>

    /**
     * The type value chooses the prefix in front of checklist, and the reply is paged like the
     * other list calls.
     */
    @POST("{type}/checklist")
    fun getCheckList(@Path("type") type:String, @Body body: RequestBody): Observable<NetResult<PageResult<CardItem>>>

    @POST("checkout/product")
    fun checkoutProduct(@Body body: RequestBody): Observable<NetResult<CheckoutResult>>

    @POST("order/create")
    fun createOrder(@Body body: RequestBody): Observable<NetResult<OrderResult>>

    @POST("order/pay")
    fun payOrder(@Body body: RequestBody): Observable<NetResult<OrderResult>>

    @POST("order/cancel")
    fun cancelOrder(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("evaluation/index")
    fun getEvaluation(@Body body: RequestBody): Observable<NetResult<PageResult<Product>>>

    @POST("order/show-cardmi")
    fun getCarmiList(@Body body: RequestBody): Observable<NetResult<PageResult<CardItem>>>

    @POST("faq/index")
    fun getQA(): Observable<NetResult<List<QA>>>

    @POST("feedback/create")
    fun feedback(@Body body: RequestBody): Observable<NetResult<Any>>



    @POST("address/index")
    fun getAddresses(): Observable<NetResult<List<Address>>>

    @POST("address/create")
    fun createAddress(@Body body: RequestBody): Observable<NetResult<Address>>

    @POST("address/detail")
    fun getAddress(@Body body: RequestBody): Observable<NetResult<Address>>

    @POST("address/update")
    fun updateAddress(@Body body: RequestBody): Observable<NetResult<Address>>

    @POST("address/set-default")
    fun setDefaultAddress(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("address/delete")
    fun deleteAddress(@Body body: RequestBody): Observable<NetResult<Any>>



    @POST("notification/last")
    fun getLastNotification(@Body body: RequestBody): Observable<NetResult<Order>>

    @POST("notification/mark-as-read")
    fun readLastNotification(@Body body: RequestBody): Observable<NetResult<Any>>


    @POST("message/index")
    fun getNotifications(@Body body: RequestBody): Observable<NetResult<PageResult<Notification>>>

    @POST("message/mark-all-as-read")
    fun readAllNotification(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("message/mark-as-read")
    fun readNotification(@Body body: RequestBody): Observable<NetResult<Any>>



    @POST("user/detail")
    fun getProfile(): Observable<NetResult<User>>

    @POST("user/update-profile")
    fun updateProfile(@Body body: RequestBody): Observable<NetResult<User>>




    @POST("related/index")
    fun getRelated(@Body body: RequestBody): Observable<NetResult<PageResult<Product>>>

    @POST("report/index")
    fun getReport(@Body body: RequestBody): Observable<NetResult<PageResult<ReportItem>>>




    @POST("live/index")
    fun getLiveIndex(@Body body: RequestBody): Observable<NetResult<PageResult<Live>>>

    /**
     * Search uses the same type prefix scheme as getCheckList and returns a paged product list.
     */
    @POST("{type}/search")
    fun searchProduct(@Path("type") type:String, @Body body: RequestBody): Observable<NetResult<PageResult<Product>>>

    @POST("teamup/index")
    fun getTeamupIndex(@Body body: RequestBody): Observable<NetResult<PageResult<Product>>>

    @POST("teamup/tabs")
    fun getTeamupTabs(): Observable<NetResult<List<TabSections>>>


    @POST("bid/index")
    fun getBidProducts(@Body body: RequestBody): Observable<NetResult<PageResult<Product>>>

    @POST("bid/tabs")
    fun getBidTab(@Body body: RequestBody): Observable<NetResult<TabData>>

    /**
     * Checking a bid price returns a Product, while committing one through commitBidPrice returns
     * a BargainResult.
     */
    @POST("bid/price/check")
    fun checkBidPrice(@Body body: RequestBody): Observable<NetResult<Product>>

    @POST("bid/price/create")
    fun commitBidPrice(@Body body: RequestBody): Observable<NetResult<BargainResult>>

    @POST("bid/history")
    fun getBidPriceHistory(@Body body: RequestBody): Observable<NetResult<PageResult<BidLog>>>

    @POST("external-card/options")
    fun getExternalCardOptions(@Body body: RequestBody): Observable<NetResult<CardOption>>

    @POST("external-card/index")
    fun getExternalCard(@Body body: RequestBody): Observable<NetResult<PageResult<ExternalCard>>>

    /**
     * Multipart upload: each map key becomes a part name, with its RequestBody as the content.
     * JvmSuppressWildcards stops Kotlin from compiling the value type as a wildcard, which
     * Retrofit rejects in parameter types.
     */
    @Multipart
    @POST("upload/image")
    fun uploadImage(
            @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>
    ) : Observable<NetResult<Image>>


    /**
     * An absolute url replaces the base URL for this call. FormUrlEncoded sends the two Field
     * values as form fields, and Retrofit requires at least one Field with that annotation.
     */
    @FormUrlEncoded
    @POST
    fun getPGYVersion(@Url url:String, @Field("_api_key") apiKey:String, @Field("appKey") appKey:String):
            Observable<NetResult<Version>>

    /**
     * Returns the same Version reply type as getPGYVersion, but from a path under the base URL and
     * with a body the caller builds.
     */
    @POST("app-check-update")
    fun getVersion(@Body body: RequestBody): Observable<NetResult<Version>>
}
