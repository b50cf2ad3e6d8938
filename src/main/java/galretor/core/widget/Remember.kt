/*
 * Wraps one private SharedPreferences file of string and boolean settings. init must run before
 * any get or put, because reading the lateinit prefs earlier throws. Writes use apply, so they are
 * stored in the background.
 */
package galretor.core.widget

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value settings kept in SharedPreferences; set up by Core at start.
 */
object Remember {

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("remember", Context.MODE_PRIVATE)
    }

    fun getString(key: String, def: String): String = prefs.getString(key, def) ?: def

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
