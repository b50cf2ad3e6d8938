/*
 * Copies the build number, build name and download link of a version result into the general
 * version fields, then returns the same object after changing it in place.
 */
package galretor.app.helper

import galretor.app.model.Version
import galretor.core.net.result.NetResult
import io.reactivex.functions.Function

// 将接口返回的版本字段映射到通用字段
internal object CheckUpdateMapper : Function<NetResult<Version>, NetResult<Version>> {

    @Throws(Exception::class)
    override fun apply(t: NetResult<Version>): NetResult<Version> {
        t.data?.versionCode = t.data?.buildVersionNo
        t.data?.versionName = t.data?.buildVersion
        t.data?.downloadUrl = t.data?.downloadURL
        return t
    }

}
