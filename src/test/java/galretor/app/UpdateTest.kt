/*
 * Tests the in-app update flow against the server: a forced version whose download fails, then a
 * newer optional version that downloads and is handed to the installer. The @Before setup grants
 * storage and binds the downloader's service so that downloads really run. whileTimePasses
 * advances the main looper so that progress and results arrive. Dialogs and started activities are
 * read after each step.
 */
package galretor.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View

import androidx.core.content.FileProvider

import com.liulishuo.filedownloader.services.FileDownloadService

import galretor.core.Core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import java.io.File
import java.time.Duration

class UpdateTest : AccountAppTest() {

    /** The device grants storage and runs the downloader's service when the app binds it. */
    @Before
    fun device() {
        shadowOf(Core.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val type = FileDownloadService.SeparateProcessService::class.java
        val intent = Intent(Core.instance, type)
        shadowOf(Core.instance).setComponentNameAndServiceForBindService(ComponentName(Core.instance, type),
            Robolectric.setupService(type).onBind(intent))
    }

    /** The downloader hands its progress to the main thread at intervals: the device's clock runs. */
    private fun whileTimePasses(condition: () -> Boolean) =
        waitUntil(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    @Test
    fun aFailedDownloadShowsItsMessageAndTheDialogAgainThenANewerVersionIsDownloadedAndInstalled() {
        // The last argument true makes this version forced, and its download path
        // download/withdrawn is expected to fail.
        server.publishVersion(2, "2.0.0", "重要更新", "必须更新后使用", true, server.baseUrl() + "download/withdrawn")
        startApp()
        val forced = dialog()
        // A forced update hides the cancel button.
        assertEquals(View.GONE, forced.findViewById<View>(R.id.cancelTV).visibility)
        forced.click(R.id.confirmTV)
        whileTimePasses { lastToast() == "下载失败，请检查网络设置或到官网下载更新" }
        // After the failure a new dialog, not the old one, offers the same update again and still
        // cannot be cancelled.
        val again = dialog()
        assertTrue(again !== forced && again.window!!.decorView.texts().contains("重要更新"))
        assertEquals(View.GONE, again.findViewById<View>(R.id.cancelTV).visibility)

        server.publishVersion(3, "2.0.1", "发现新版本", "修复下载", false, null)
        // Relaunching from the launcher intent makes the app check again and find version 3, and
        // next follows on to the main screen.
        val main = next(start(Core.instance.packageManager.getLaunchIntentForPackage(Core.instance.packageName)!!))
        val update = dialog().takeIf { it !== again }!!
        assertEquals(listOf("发现新版本", "v2.0.1", "修复下载", "以后再说", "立即更新"), update.window!!.decorView.texts())
        update.click(R.id.confirmTV)
        assertTrue(dialog().window!!.decorView.texts().contains("正在下载..."))
        // The install intent starts only once the download has finished.
        whileTimePasses { shadowOf(main).peekNextStartedActivity() != null }
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file is named by version code, galretor_3.apk, under galretor/.cache in external
        // storage; the content URI carries the same path, and the file holds the server's body.
        assertEquals("content://galretor.app/galretor/.cache/galretor_3.apk", install.dataString)
        assertEquals("Stand-in download app-2.0.1.apk (not a real package)\n",
            File(Environment.getExternalStorageDirectory(), "galretor/.cache/galretor_3.apk").readText())
    }
}
