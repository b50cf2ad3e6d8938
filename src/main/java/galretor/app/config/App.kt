/*
 * Runs Core's start-up and then sets app-wide defaults for the refresh lists, the downloader,
 * customer service and push. super.onCreate must come first, because Core records the instance and
 * opens storage there. The companion exposes the running Application typed as App.
 */
package galretor.app.config

import android.widget.ProgressBar

import com.liulishuo.filedownloader.FileDownloader
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.wrapper.RefreshHeaderWrapper

import galretor.app.helper.UnicornHelper
import galretor.app.push.PushHelper
import galretor.core.Core

/**
 * The app's Application: Core's start-up, then the lists' refresh header and footer, the
 * downloader, customer service and push.
 */
class App : Core() {

    override fun onCreate() {
        super.onCreate()
        // Each SmartRefreshLayout created after this line gets a header that wraps a plain
        // ProgressBar; the layout argument of the lambda is ignored.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ -> RefreshHeaderWrapper(ProgressBar(context)) }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ -> ClassicsFooter(context) }
        FileDownloader.setup(this)
        UnicornHelper.config(this)
        PushHelper.init()
    }

    companion object {
        /**
         * Casts Core.instance, so reading it before Core.onCreate fails on Core's null assertion,
         * and the cast holds only while the running Application is this class.
         */
        val instance: App
            get() = Core.instance as App
    }
}
