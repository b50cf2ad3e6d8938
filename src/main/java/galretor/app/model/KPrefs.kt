/*
 * Keeps recent searches as a JSON string in Remember, parsed and written through Gson on each
 * access.
 */
package galretor.app.model

import com.google.gson.reflect.TypeToken
import galretor.app.R
import galretor.core.Core
import galretor.core.extensions.resString
import galretor.core.widget.Remember

object KPrefs {
    /**
     * Each read parses a fresh list, so in-place edits are lost unless assigned back; a null parse
     * gives an empty list.
     */
    var recentSearch :ArrayList<String>
        get() = Core.gson.fromJson(Remember.getString(R.string.key_recent_search.resString(),""),object : TypeToken<ArrayList<String>>() {}.type) ?: ArrayList()
        set(value) = Remember.putString(R.string.key_recent_search.resString(),Core.gson.toJson(value))

    /**
     * Saves an empty list over the stored searches.
     */
    fun clear(){
        recentSearch = ArrayList()
    }
}
