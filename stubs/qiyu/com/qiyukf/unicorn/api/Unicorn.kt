// Stand-in for NetEase Qiyu (com.qiyukf.unicorn.api), which no registry here serves: only the
// members this app uses. With no chat service here, config, initSdk and setUserInfo keep what they
// are given, setUserInfo answers onFailed(NO_SERVICE), and openServiceActivity opens nothing and
// keeps its title and consult source in lastTitle and lastSource.
package com.qiyukf.unicorn.api

import android.content.Context
import android.graphics.Bitmap
import com.qiyukf.nimlib.sdk.RequestCallback
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
import com.qiyukf.unicorn.api.event.SDKEvents

object Unicorn {
    const val NO_SERVICE = -1

    var appKey: String? = null
    var options: YSFOptions? = null
    var imageLoader: UnicornImageLoader? = null
    var initialized = false
    var user: YSFUserInfo? = null
    var lastTitle: String? = null
    var lastSource: ConsultSource? = null

    @JvmStatic
    fun config(context: Context, appKey: String?, options: YSFOptions?, imageLoader: UnicornImageLoader?) {
        this.appKey = appKey
        this.options = options
        this.imageLoader = imageLoader
    }

    @JvmStatic
    fun initSdk() { initialized = true }

    @JvmStatic
    @JvmOverloads
    fun setUserInfo(info: YSFUserInfo?, callback: RequestCallback<Void>? = null) {
        user = info
        callback?.onFailed(NO_SERVICE)
    }

    @JvmStatic
    fun openServiceActivity(context: Context, title: String?, source: ConsultSource?) {
        lastTitle = title
        lastSource = source
    }
}

class YSFOptions {
    var statusBarNotificationConfig: StatusBarNotificationConfig? = null
    var sdkEvents: SDKEvents? = null

    companion object {
        @JvmField
        val DEFAULT = YSFOptions()
    }
}

class YSFUserInfo {
    var userId: String? = null
    var authToken: String? = null
    /** The user's fields as a JSON array of {key, value[, index]}. */
    var data: String? = null
}

/** Where a consultation comes from: a label, a link (or a number) and custom text. */
class ConsultSource(val title: String?, val uri: String?, val custom: String?)

/** Loads the images the chat shows; the app gives its own. */
interface UnicornImageLoader {
    /** The image at uri at about width by height, or null when it is not at hand. */
    fun loadImageSync(uri: String, width: Int, height: Int): Bitmap?
}

class ProductDetail private constructor(val title: String?, val desc: String?, val note: String?, val picture: String?) {
    class Builder {
        private var title: String? = null
        private var desc: String? = null
        private var note: String? = null
        private var picture: String? = null

        fun setTitle(title: String?) = apply { this.title = title }
        fun setDesc(desc: String?) = apply { this.desc = desc }
        fun setNote(note: String?) = apply { this.note = note }
        fun setPicture(picture: String?) = apply { this.picture = picture }
        fun build() = ProductDetail(title, desc, note, picture)
    }
}
