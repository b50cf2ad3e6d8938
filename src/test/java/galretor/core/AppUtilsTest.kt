/*
 * Checks that asking for a meta-data key the app does not declare gives an empty string, not null
 * or an error.
 */
package galretor.core

import galretor.core.utils.AppUtils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {

    @Test
    fun aMetaValueTheAppDoesNotDeclareReadsAsEmpty() {
        assertEquals("", AppUtils.getMetaValue(Core.instance, "absent"))
    }
}
