/*
 * Reads and writes app settings through Remember, turning each property access into a storage
 * lookup. Objects and lists are stored as Gson JSON strings.
 */
package galretor.core.store

import com.google.gson.reflect.TypeToken
import galretor.core.Core
import galretor.core.R
import galretor.core.extensions.resString
import galretor.core.model.User
import galretor.core.widget.Remember

object Prefs {

    /**
     * Stored as JSON under the app-name string as its key. The empty-string default makes Gson
     * return null, so a missing user reads as null. Setting null stores "null", which also reads
     * back as null.
     */
    var currentUser: User?
        get() = Core.gson.fromJson<User>(Remember.getString(resString(R.string.app_name_en), ""), User::class.java)
        set(value) = Remember.putString(resString(R.string.app_name_en), Core.gson.toJson(value))


    var showAuctionProtocol: Boolean
        get() = Remember.getBoolean("auction_protocol", true)
        set(value) = Remember.putBoolean("auction_protocol", value)

    /**
     * The TypeToken keeps the String element type when the list is parsed. Each read parses a
     * fresh list, so edits to it persist only when the list is assigned back.
     */
    var queryHistory: ArrayList<String>
        get() = Core.gson.fromJson<ArrayList<String>>(
            Remember.getString("query_history", "[]"),
            object : TypeToken<ArrayList<String>>() {
            }.type
        )
            ?: ArrayList()
        set(value) = Remember.putString("query_history", Core.gson.toJson(value))

    var protocolAgreed: Boolean
        get() = Remember.getBoolean("protocol_agreed", false)
        set(value) = Remember.putBoolean("protocol_agreed", value)


    /**
     * Defaults to true when the setting was never written.
     */
    var isProdEnv: Boolean
        get() = Remember.getBoolean("is_prod_env", true)
        set(value) = Remember.putBoolean("is_prod_env", value)
}
