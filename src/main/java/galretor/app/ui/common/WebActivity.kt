/*
 * Hosts a WebView for a URL and title passed as intent extras. setup() configures the WebView,
 * exposes goPage to page scripts under the name app, and installs title, navigation and download
 * handlers. It then loads the URL with client query parameters added by appendQueryParameter. The
 * web client switches stateLayout between loading and content as pages start and finish. Every
 * download is passed to an external viewer, and a download of the page's own URL also closes the
 * activity.
 */
package galretor.app.ui.common

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import galretor.app.R
import galretor.app.Router
import galretor.app.ui.BaseActivity
import galretor.core.Core
import galretor.core.extensions.bindExtra
import galretor.core.utils.AppUtils
import kotlinx.android.synthetic.main.activity_web.*
import org.jetbrains.anko.onClick

/**
 * 显示一个 WebView
 *
 */
class WebActivity : BaseActivity() {
    /**
     * Nullable; setup() falls back to an empty string when the extra is absent.
     */
    val url by bindExtra<String>("url")
    /**
     * Shown as the title; when blank, onReceivedTitle fills in the document's own title instead.
     */
    val pageTitle by bindExtra<String>("title")

    /**
     * Checked in onPageStarted to decide whether the loading state is shown.
     */
    var init = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setup()
    }


    private fun setup() {
        backIV.onClick { finish() }

        titleTV.text = pageTitle

        // JavaScript and DOM/database storage are on for page scripts, file-URL cross-access is
        // off, and from Lollipop up HTTPS pages may not load HTTP content.
        webV.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            blockNetworkImage = false
            displayZoomControls = false
            setAppCacheEnabled(true)
            databaseEnabled = true//设置支持数据库存储
            domStorageEnabled = true//可以设置浏览器是否支持DOM的存储，默认不启用
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            // Replaces the default user agent entirely rather than appending to it.
            userAgentString = "Galretor-App-Android"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        // Makes this activity's @JavascriptInterface methods, here goPage, callable from page
        // scripts as window.app.
        webV.addJavascriptInterface(this, "app")
        webV.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // An explicit title extra wins over the document title; only a missing or blank
                // one is replaced.
                if (titleTV.text.isNullOrBlank()) {
                    titleTV.text = title
                }
            }
        }
        webV.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Links whose scheme doesn't start with "http", such as a custom scheme, are
                // swallowed: returning true stops the WebView loading them and nothing else opens
                // them. http and https fall through to the default.
                if (url != null && !url.startsWith("http")) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                //处理http错误
                Log.d("ERROR", "ERROR")
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                Log.d("ERROR", "ERROR")

            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // 证书无效时不继续加载
                handler?.cancel()
                Log.d("WebActivity:SslError", "$error")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (init) {
                    stateLayout.showLoading()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Content is shown on every finish, including after a failed load.
                stateLayout.showContent()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                Log.d("WebActivity:SslError", "$error")
            }
        }

        webV.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                downloadUrl: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                //处理下载
                // The page itself was loaded with the client parameters appended.
                if (downloadUrl == appendQueryParameter(url ?: "")) {
                    // 本页面经过DownloadListener后直接finish不会往后台再输入
                    webV.postDelayed({ finish() }, 1000)
                }
                // Every download, matching or not, goes to an external app that can view the URL;
                // startActivity throws ActivityNotFoundException if no app can.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.data = Uri.parse(downloadUrl)
                startActivity(intent)
            }
        });

        // An absent url extra loads only the appended query string.
        load(this.url ?: "")
    }

    private fun load(url: String) {
        webV.loadUrl(appendQueryParameter(url))
        // The loading view stays up until onPageFinished swaps it for the content.
        stateLayout.showLoading()
    }

    /**
     * 页面跳转
     */
    @JavascriptInterface
    fun goPage(path: String) {
        // Called from page JavaScript on a WebView background thread, not the main thread; the
        // path is passed to Router.navigate exactly as given.
        Router.navigate(this, path)
    }

    private fun appendQueryParameter(url: String): String {
        val sb = StringBuilder(url)
        if (sb.contains("?")) {
            sb.append("&")
        } else {
            sb.append("?")
        }
        return sb.append("client-platform=app-android")
            .append("&client-version=${AppUtils.getVersionName()}")
            .append("&client-version-code=${AppUtils.getVersionCode(Core.instance)}")
            .toString()

    }
}
