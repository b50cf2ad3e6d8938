package galretor.core

import android.app.Application
import android.os.Handler
import android.os.Looper

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import galretor.core.store.Session
import galretor.core.widget.Remember

import io.paperdb.Paper

/**
 * The application base: the app's own Application extends it. It is ready before any other part
 * of the app runs, since AppShare, FileIO, Net, SimpleToast and Prefs all read it.
 */
open class Core : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        Remember.init(this)
        Paper.init(this)
        Session.tryToAutoOpen()
    }

    companion object {
        private var app: Core? = null

        val instance: Core
            @JvmName("instance") get() = app!!

        @JvmStatic
        fun getInstance(): Core = instance

        /**
         * Request maps are snake_case while the models are camelCase with no annotations, so the
         * shared Gson names fields lower_case_with_underscores.
         */
        @JvmField
        val gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        @JvmStatic
        fun getGson(): Gson = gson

        @JvmField
        val handler = Handler(Looper.getMainLooper())
    }
}
