/*
 * Checks CoreNet's Retrofit setup against a local com.sun HttpServer: success replies, injected
 * headers, multipart uploads with progress, fail statuses turned into errors, empty bodies, and a
 * 401 closing the session. setUp starts the server on a free port and builds TestApi with a header
 * lambda. Each request's Authorization header and body are recorded in headers and bodies for the
 * tests to inspect, and each reply is looked up in replies by path.
 */
package galretor.core

import android.provider.Settings

import com.sun.net.httpserver.HttpServer

import galretor.core.extensions.getFriendlyErrorMessage
import galretor.core.model.User
import galretor.core.net.CoreNet
import galretor.core.net.result.NetResult
import galretor.core.store.Session
import galretor.core.widget.ProgressRequestBody

import io.reactivex.Observable

import okhttp3.RequestBody

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import retrofit2.HttpException
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Path

import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CoreNetTest {

    /**
     * call reaches any path listed in replies, while upload posts a multipart body to ok.
     */
    interface TestApi {
        @POST("{path}")
        fun call(@Path("path") path: String): Observable<NetResult<Map<String, Any>>>

        @Multipart
        @POST("ok")
        fun upload(@PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>): Observable<NetResult<Map<String, Any>>>
    }

    /** Each path answers with its HTTP status and body. */
    private val replies = mapOf(
        "ok" to (200 to """{"status":"success","data":{"name":"a"}}"""),
        "accepted" to (202 to """{"status":"success","data":{"name":"b"}}"""),
        "fail" to (200 to """{"status":"fail","error":{"code":422,"message":"验证码错误"}}"""),
        "empty" to (200 to ""),
        "null" to (200 to "null"),
        "unauthorized" to (401 to """{"status":"fail","error":{"code":401,"message":"请先登录"}}""")
    )
    private val headers = mutableListOf<String?>()
    private val bodies = mutableListOf<String>()
    private lateinit var server: HttpServer
    private lateinit var api: TestApi

    @Before
    fun setUp() {
        // A device has an id; the test host has none until one is set.
        Settings.Secure.putString(Core.instance.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        // Port 0 lets the system pick a free port, which is read back through server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            headers.add(exchange.requestHeaders.getFirst("Authorization"))
            bodies.add(String(exchange.requestBody.readBytes()))
            // getValue throws for a path missing from replies, so every path a test calls must be
            // listed there.
            val (code, body) = replies.getValue(exchange.requestURI.path.removePrefix("/"))
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body at all, which is how the empty
            // reply is sent.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        api = CoreNet.createApi("http://127.0.0.1:${server.address.port}/", TestApi::class.java) {
            mapOf("Authorization" to "Bearer token-1")
        }
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun successRepliesAreReadAndTheInjectedHeadersSent() {
        assertEquals("a", api.call("ok").blockingFirst().data!!["name"])
        // A 202 status counts as success too.
        assertEquals("b", api.call("accepted").blockingFirst().data!!["name"])
        assertEquals("Bearer token-1", headers.last())
    }

    @Test
    fun anUploadedFileIsSentWholeWithItsContentTypeAndProgress() {
        val file = File.createTempFile("upload", ".jpg").apply { writeText("x".repeat(5000)) }
        val progress = mutableListOf<Int>()
        // The part name carries a filename into the part's Content-Disposition header.
        api.upload(mapOf("file\"; filename=\"a.jpg\"" to ProgressRequestBody(file, { progress.add(it) }))).blockingFirst()
        assertTrue(bodies.last().contains("Content-Type: multipart/form-data\r\nContent-Length: 5000\r\n\r\n" + "x".repeat(5000)))
        // These values fit writes of 2048 bytes with percentages rounded down: 2048*100/5000 = 40,
        // 4096*100/5000 = 81, and the full 5000 gives 100.
        assertEquals(listOf(40, 81, 100), progress)
    }

    @Test
    fun aFailStatusBecomesTheErrorCodeAndMessage() {
        // A fail status inside a 200 reply still comes out as an HttpException carrying the
        // error's code and message.
        val error = runCatching { api.call("fail").blockingFirst() }.exceptionOrNull()
        assertTrue(error is HttpException)
        assertEquals(422, (error as HttpException).code())
        assertEquals("验证码错误", error.getFriendlyErrorMessage())
    }

    @Test
    fun anEmptyOrNullBodyReadsAsAnEmptyObject() {
        // Neither body raises an error; both give a result whose fields are null.
        assertNull(api.call("empty").blockingFirst().data)
        assertNull(api.call("null").blockingFirst().status)
    }

    @Test
    fun aRaw401ClosesTheSession() {
        // Opens a session first, so the 401 has one to close.
        Session.open(User("u1", "n", null, "13800138000", null, null, null, null, 0, 0, 0, null, false, 0, null, 0, "t", null))
        assertTrue(runCatching { api.call("unauthorized").blockingFirst() }.exceptionOrNull() is HttpException)
        assertNull(Session.current)
    }
}
