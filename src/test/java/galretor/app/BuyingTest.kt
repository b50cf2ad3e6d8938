package galretor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry

import galretor.app.model.Filter
import galretor.app.model.Order
import galretor.app.net.Net

import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

import org.robolectric.Shadows.shadowOf

import stubserver.StubServer

/** What the buying tests share: the signed-in start, dialogs, the moving clock and the server's view. */
abstract class BuyingTest : AppTest() {

    /** Signed in, opens a route from the main screen and returns the screen it starts. */
    fun route(path: String, mobile: String = StubServer.SEEDED_MOBILE): Activity {
        signIn(mobile)
        val main = startApp()
        Router.navigate(main, path)
        return opened(main)
    }

    fun Activity.waitFor(text: String) =
        runCatching { waitUntil { texts().any { it.contains(text) } } }.getOrElse { throw AssertionError("no \"$text\" in ${texts()}") }

    /** The dialog fragment the activity shows last, once it has set itself up (100 ms after showing). */
    fun Activity.dialog(): View {
        val fm = (this as FragmentActivity).supportFragmentManager
        waitUntil { fm.fragments.any { it is DialogFragment } }
        advance(150)
        return (fm.fragments.last { it is DialogFragment } as DialogFragment).dialog!!.window!!.decorView
    }

    /** Leaves a finished screen as Android does, destroying it, and brings back the one below it. */
    fun back(from: Activity, to: Activity? = null) {
        val android = InstrumentationRegistry.getInstrumentation()
        check(from.isFinishing)
        android.callActivityOnPause(from)
        android.callActivityOnStop(from)
        android.callActivityOnDestroy(from)
        to ?: return
        android.callActivityOnPause(to)
        android.callActivityOnResume(to)
    }

    fun View.click(id: Int) = check(findViewById<View>(id).performClick()) { "nothing happened" }

    fun orders(status: String = "all"): List<Order> = await(Net.getOrders(Filter(null, status), 1)).data!!.data!!

    /** Another user's request, straight to the server. */
    fun post(mobile: String, path: String, json: String): Int {
        val c = URL(server.baseUrl() + "api/v1/" + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + server.tokenFor(mobile))
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.responseCode
    }
}
