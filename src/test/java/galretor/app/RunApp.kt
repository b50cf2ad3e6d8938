package galretor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import galretor.app.ui.main.MainActivity

import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The start: `mvn -q test -Dtest=RunApp [-Droute=/pages/...]`. Launches the launcher activity as
 * Android would, gives consent, follows what it starts to the main screen (or opens the route
 * through the app's Router), waits for the server's data, then prints the visible view tree and
 * saves the screen as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp : AppTest() {

    @Test
    fun run() {
        var activity = startApp()
        System.getProperty("route")?.takeIf { it.isNotEmpty() }?.let { route ->
            Router.navigate(activity, route)
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            activity = next(activity)
        }
        waitUntil(20) { activity !is MainActivity || activity.texts().any { it.startsWith("¥") } }
        Thread.sleep(1000)
        waitUntil { true }
        print(activity.window.decorView, "")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${view.width}x${view.height}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
