/*
 * Builds Retrofit APIs whose OkHttp client stamps each request with client and device headers and
 * rewrites each response. createApi pairs that client with RxJava2 call adaptation and Gson
 * conversion. The first custom interceptor merges provideHeaders with the caller's injected
 * headers. The second takes its status code and message from a JSON failure envelope, and closes
 * the session on a 401.
 */
package galretor.core.net

import android.os.Build
import galretor.core.Core
import galretor.core.store.Session
import galretor.core.utils.AppUtils
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.ConnectionPool
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import org.json.JSONTokener
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.HashMap
import java.util.concurrent.TimeUnit

object CoreNet {
    fun provideHeaders(): HashMap<String, String> {
        val headers = HashMap<String, String>()

        headers["X-CLIENT-PLATFORM"] = "app-android"

        headers["X-CLIENT-VERSION"] = AppUtils.getVersionName()
        headers["X-CLIENT-VERSION-CODE"] = AppUtils.getVersionCode(Core.getInstance()).toString()
        headers["X-CLIENT-OS"] = "android"
        headers["X-CLIENT-OS-VERSION"] = Build.VERSION.SDK_INT.toString()
        headers["X-CLIENT-DEVICE-ID"] = AppUtils.getAndroidID(Core.getInstance())

        return headers
    }

    /**
     * Uses add rather than set, so a header name already on the request keeps its old value and
     * gains a second one.
     */
    fun generateHeaders(request: Request, data: Map<String, String>): Headers {
        val headers = request.headers.newBuilder()

        for (it in data) {
            headers.add(it.key, it.value)
        }

        return headers.build()
    }

    private fun createHttpClient(
        baseUrl: String,
        headers: () -> Map<String, String>
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()

        builder.connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))

        builder.addInterceptor(
            HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE)
        )

        builder.addInterceptor {
            val req = it.request()
            var requestHeaders: Map<String, String> = provideHeaders()
            // The injector runs on every request, so values it reads are current; on a key clash
            // its value replaces the default one.
            requestHeaders = requestHeaders + headers()

            val newReq = req.newBuilder().headers(generateHeaders(req, requestHeaders)).build()

            it.proceed(newReq)
        }

        builder.addInterceptor {
            val res = it.proceed(it.request())
            val code = res.code.let { code ->
                when (code) {
                    // A 202 or 204 is reported as 200; every other code passes through unchanged.
                    202, 204 -> 200
                    else -> code
                }
            }
            var jsonString = res.body?.string()?.trim() ?: ""
            var message = res.message
            var responseCode = code

            // An empty body or a literal null becomes an empty JSON object before parsing.
            if (jsonString == "null" || jsonString.isEmpty()) {
                jsonString = "{}"
            }

            try {
                val jsonToken = JSONTokener(jsonString)
                val jsonValue = jsonToken.nextValue()
                if (jsonValue is JSONObject) {
                    // For example, an HTTP 200 body of
                    // {"status":"fail","error":{"code":1001,"message":"x"}} becomes response code
                    // 1001 with message x. Missing fields fall back to the HTTP code and message.
                    if (jsonValue.optString("status") == "fail") {
                        val payload = jsonValue.optJSONObject("error") ?: JSONObject()
                        responseCode = payload.optInt("code", code)
                        message = payload.optString("message", message)
                    }
                }
            } catch (error: Exception) {
                // A body that fails to parse keeps its HTTP code and message.
                error.printStackTrace()
            }

            // This checks the raw HTTP code, so a 401 carried only inside a failure envelope does
            // not close the session.
            if (res.code == 401) {
                Session.close()
            }

            // The body was consumed by string(), so the response is rebuilt around the buffered
            // text.
            Response.Builder().code(responseCode).message(message).headers(res.headers)
                .networkResponse(res.networkResponse)
                .body(
                    jsonString.toResponseBody(
                        res.body?.contentType() ?: "application/json".toMediaTypeOrNull()
                    )
                )
                .protocol(res.protocol).request(it.request()).build()
        }

        return builder.build()
    }

    fun <T> createApi(baseUrl: String, api: Class<T>, headerInjector: () -> Map<String, String>): T {
        return Retrofit.Builder()
            .client(createHttpClient(baseUrl, headerInjector))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Core.getGson()))
            .baseUrl(baseUrl)
            .build()
            .create(api)
    }
}
