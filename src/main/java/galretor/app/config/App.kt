package galretor.app.config

import com.liulishuo.filedownloader.FileDownloader

import galretor.app.helper.UnicornHelper
import galretor.app.push.PushHelper
import galretor.core.Core

/**
 * The app's Application: Core's start-up, then the downloader, customer service and push.
 */
class App : Core() {

    override fun onCreate() {
        super.onCreate()
        FileDownloader.setup(this)
        UnicornHelper.config(this)
        PushHelper.init()
    }

    companion object {
        val instance: App
            get() = Core.instance as App
    }
}
