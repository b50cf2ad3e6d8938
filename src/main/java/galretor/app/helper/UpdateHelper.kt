/*
 * Checks the server for a newer version and walks the user through downloading and installing it.
 * checkUpdate fetches the version, bound to the activity's lifecycle, and either opens the update
 * dialog or, if asked, shows a toast saying the app is current. Choosing 1 in that dialog asks for
 * storage permissions and then downloads the APK into the cache directory behind a progress dialog
 * the user cannot cancel. A finished download goes to the installer. A failed one clears the cache
 * and reopens the update dialog, so the user can try again.
 */
package galretor.app.helper

import android.Manifest
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import galretor.app.R
import galretor.app.model.Version
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.app.ui.dialog.UpdateDialog
import galretor.app.utils.GlideCacheUtils
import galretor.core.extensions.requestPermissionsWithCallback
import galretor.core.extensions.resColor
import galretor.core.extensions.subscribeNext
import galretor.core.store.FileIO
import galretor.core.utils.AppUtils
import galretor.core.widget.SimpleToast
import java.io.File

// 版本更新等通用辅助操作
object UpdateHelper {

    /**
     * showToast matters only when no update is needed, where it turns a silent check into one that
     * confirms the app is current; a null data payload does nothing in either case.
     */
    fun checkUpdate(activity: BaseActivity, mainView: ViewGroup, showToast: Boolean = false) {
        Net.getVersion()
            .bindToLifecycle(activity)
            .subscribeNext {
                val data = it.data
                if (data != null) {
                    if (data.localNeedUpdate) {
                        processUpdateDialog(activity, mainView, data)
                    } else if (!data.localNeedUpdate && showToast) {
                        SimpleToast.show("已是最新版本", true)
                    }
                }
            }
    }

    private fun processUpdateDialog(activity: BaseActivity, mainView: ViewGroup, version: Version) {
        UpdateDialog().show(activity.supportFragmentManager, version) {
            // Only result 1 starts the download; any other value does nothing here.
            if (it == 1) {
                showDownloadDialog(activity, mainView, version)
            }
        }
    }

    private fun showDownloadDialog(activity: BaseActivity, mainView: ViewGroup, version: Version) {
        // If the permissions are refused, the whole download block is skipped and no dialog opens.
        activity.requestPermissionsWithCallback(arrayListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ), callback = {
            if (it) {
                // 开始下载
                val upgradeProgressDialog = MaterialDialog.Builder(activity)
                    .backgroundColor(resColor(R.color.white))
                    .titleColor(resColor(R.color.text_main))
                    .contentColor(resColor(R.color.text_main))
                    .title("更新")
                    .content("正在下载...")
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .progress(false, 100, false)
                    .show()
                val io = FileIO("")
                // The file name carries the version code, so code 12 gives galretor_12.apk in the
                // cache directory.
                val path  = io.globleCacheDir + File.separator + "galretor_" + version.versionCode + ".apk"
                GlideCacheUtils.getInstance().deleteFolderFile(io.globleCacheDir, false)  // 清理旧包
                FileDownloader.getImpl()
                    .create(version.downloadUrl)
                    .setPath(path)
                    .setListener(object : FileDownloadListener() {

                        override fun warn(task: BaseDownloadTask?) {
                        }

                        override fun completed(task: BaseDownloadTask?) {
                            upgradeProgressDialog?.dismiss()
                            AppUtils.installAPK(activity, path)
                        }

                        override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                        }

                        override fun error(task: BaseDownloadTask?, e: Throwable?) {
                            e?.printStackTrace()
                            GlideCacheUtils.getInstance().deleteFolderFile(io.globleCacheDir, false)  // 清理旧包

                            upgradeProgressDialog?.dismiss()
                            SimpleToast.show("下载失败，请检查网络设置或到官网下载更新")
                            // Reopening the update dialog lets the user retry the same version.
                            processUpdateDialog(activity, mainView, version)
                        }

                        override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                        }

                        override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                            // A download without a content length reports -1 in total: no share to show.
                            if (totalBytes <= 0) return
                            // Converting to float first prevents integer division from giving
                            // zero: 512 of 2048 bytes gives 0.25 × 100 = 25.
                            val progress = (soFarBytes.toFloat() / totalBytes * 100).toInt()
                            upgradeProgressDialog?.setProgress(progress)
                        }
                    }).also {
                        it.start()
                    }

            }
        })
    }

}
