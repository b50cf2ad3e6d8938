/*
 * Shared app-wide state: the startup info JSON, which updates the agreement URL when set, and a
 * lazily created live channel for clicked notification values.
 */
package galretor.app

import androidx.lifecycle.MutableLiveData

import galretor.app.config.Config
import galretor.core.Core
import galretor.core.CoreAppViewModel

import org.json.JSONObject

object AppShare : CoreAppViewModel(Core.instance) {

  var initInfo: JSONObject? = null
    set(value) {
      field = value

      value?.let {
        Config.info.protocolUrl = it.optJSONObject("links")?.optString("user_agreement")
          ?: Config.info.protocolUrl
      }
    }

  val clickedNotification by lazy { MutableLiveData<String>() }

  /**
   * True while no startup info is set; once set, a missing flag reads as false.
   */
  val isReviewing: Boolean
    get() = initInfo?.optBoolean("is_android_inreview") ?: true


}
