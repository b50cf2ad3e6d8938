package galretor.app.config

import galretor.core.store.Prefs
import galretor.core.widget.Remember

/**
 * The app's settings: the backend address, production or sandbox as chosen in Settings
 * (Prefs.isProdEnv), and the keys of the services it uses.
 */
object Config {

    val info = Info()

    class Info {
        /**
         * Read when the API is first built, from the settings "domain_prod" and "domain_sandbox";
         * both point at this machine unless set.
         */
        val domain: String
            get() = Remember.getString(if (Prefs.isProdEnv) "domain_prod" else "domain_sandbox", "http://127.0.0.1:8080/")

        val wechatId = "wx_app_id_placeholder"

        /**
         * Replaced by the user agreement link of the init info.
         */
        var protocolUrl = ""

        val phoneNumberAuthSecret = "number_auth_secret_placeholder"
    }
}
