package galretor.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage

import galretor.app.helper.ThirdHelper
import galretor.app.image.ImagePickerActivity
import galretor.app.image.model.LocalMediaLoader
import galretor.app.ui.common.SplashActivity

import galretor.app.net.Net
import galretor.core.Core
import galretor.core.store.Session
import galretor.core.widget.Remember

import io.reactivex.Observable

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import stubserver.StubServer

import java.time.Duration

/**
 * The app on the test host against the replacement server: each test starts from the server's
 * seed, signed out, with the app's address setting pointing at the server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /** One server for the test run: the app builds its API once, on first use. */
        val server: StubServer by lazy { StubServer.start(0) }
    }

    @Before
    fun prepareApp() {
        server.reset()
        Remember.putString("domain_prod", server.baseUrl())
        Remember.putString("domain_sandbox", server.baseUrl())
        // A device has an id; the test host has none until one is set.
        Settings.Secure.putString(Core.instance.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        Session.close()
        // A new process: none of the app's static state of an earlier test.
        AppShare.initInfo = null
        ReflectionHelpers.setField(AppShare.clickedNotification, "mData", ReflectionHelpers.getStaticField(LiveData::class.java, "NOT_SET"))
        ReflectionHelpers.setField(AppShare.clickedNotification, "mVersion", -1)
        SplashActivity.skip = false
        ThirdHelper.wxLoginCallback = null
        ImagePickerActivity.cache = null
        LocalMediaLoader.instance.folders.clear()
        ReflectionHelpers.setStaticField(FileProvider::class.java, "sCache", HashMap<String, Any>())
    }

    /** ... and its screens and their requests end with it. */
    @After
    fun endProcess() {
        val screens = ActivityLifecycleMonitorRegistry.getInstance()
        Stage.values().flatMap { screens.getActivitiesInStage(it) }
            .forEach { runCatching { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) } }
    }

    /** Lets time pass on the main thread (delayed posts, animations, count-downs). */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main thread until the condition holds (replies arrive on it). */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The first item of a request of the app's own Net, waited for on the main thread. */
    fun <T> await(observable: Observable<T>): T {
        var result: Result<T>? = null
        observable.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        waitUntil { result != null }
        return result!!.getOrThrow()
    }

    /** Signs in as the user does, with the SMS code the server sent. */
    fun signIn(mobile: String = StubServer.SEEDED_MOBILE) {
        await(Net.sendCode(mobile))
        val login = await(Net.login(mobile, server.lastSmsCode(mobile))).data!!
        login.user.localToken = login.token
        Session.open(login.user)
    }

    /**
     * Starts the app from its launcher entry as Android does, agrees to the consent dialog of the
     * first launch and follows what the splash starts: the main screen.
     */
    fun startApp(): Activity {
        val launcher = Core.instance.packageManager.getLaunchIntentForPackage(Core.instance.packageName)!!
        val splash = start(launcher)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog()!!.findViewById<View>(R.id.agreeTV).performClick()
        return next(splash)
    }

    inline fun <reified T : Activity> launch(vararg extras: Pair<String, Any?>): T =
        start(Intent(Core.instance, T::class.java).apply {
            extras.forEach { (k, v) ->
                when (v) {
                    is Boolean -> putExtra(k, v)
                    is Int -> putExtra(k, v)
                    else -> putExtra(k, v?.toString())
                }
            }
        }) as T

    /** Starts the activity an intent names, as Android would. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Waits for what the activity starts next and starts it. */
    fun opened(activity: Activity): Activity {
        waitUntil(20) { shadowOf(activity).peekNextStartedActivity() != null }
        return next(activity)
    }

    /** Starts what the activity started last, or fails when it started nothing. */
    fun next(activity: Activity): Activity = start(shadowOf(activity).nextStartedActivity ?: error("nothing started"))

    /** The text of the last toast the app showed through SimpleToast. */
    fun lastToast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.contentTV)?.text?.toString()

    fun Activity.click(id: Int) = check(findViewById<View>(id).performClick()) { "nothing happened" }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The user leaves the screen for a moment and comes back to it. */
    fun Activity.leaveAndReturn() = InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(this@leaveAndReturn)
        callActivityOnResume(this@leaveAndReturn)
    }

    fun Activity.texts(): List<String> = window.decorView.texts()

    fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
