package galretor.app.model

import galretor.core.Core
import galretor.core.utils.AppUtils

/**
 * The newest release; buildVersionNo, buildVersion and downloadURL are the update service's names
 * for versionCode, versionName and downloadUrl.
 */
data class Version(
    val title: String?,
    var versionName: String?,
    val description: String?,
    val forceUpdate: Boolean,
    var versionCode: Int?,
    var downloadUrl: String?,
    val buildVersionNo: Int?,
    val buildVersion: String?,
    val downloadURL: String?
) {
    /**
     * Newer than the installed app.
     */
    val localNeedUpdate: Boolean
        get() = (versionCode ?: 0) > AppUtils.getVersionCode(Core.instance)
}
