/*
 * Checks that Session keeps the signed-in user in Prefs so that tryToAutoOpen can restore it after
 * a restart, and that close clears both the memory and the stored copy. It also checks the JSON
 * that toRequestBody produces from objects and maps.
 */
package galretor.core

import galretor.core.extensions.toRequestBody
import galretor.core.model.User
import galretor.core.store.Prefs
import galretor.core.store.Session

import okio.Buffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val user = User("u1", "卡友", null, "13800138000", null, null, null, null, 0, 0, 0, null, false, 0, null, 0, "token-1", null)

    @Test
    fun aSessionIsStoredRestoredAfterARestartAndClosed() {
        Session.open(user)
        assertEquals(user, Prefs.currentUser)

        // A cold start has no session in memory, only what Prefs kept.
        Session.current = null
        assertTrue(Session.tryToAutoOpen())
        assertEquals("token-1", Session.current!!.user.localToken)

        // After close, Prefs holds no user, so there is nothing left to restore.
        Session.close()
        assertNull(Session.current)
        assertNull(Prefs.currentUser)
        assertFalse(Session.tryToAutoOpen())
    }

    /**
     * The field names are camelCase, so the JSON shows their snake_case conversion.
     */
    data class Sample(val isDefault: Int, val contactName: String?)

    @Test
    fun requestBodiesAreJsonWithSnakeCaseFieldsAndTheMapsOwnKeys() {
        /**
         * Writes the request body into an okio Buffer to read back its JSON text.
         */
        fun json(any: Any) = Buffer().also { any.toRequestBody().writeTo(it) }.readUtf8()

        assertEquals("""{"is_default":1,"contact_name":"小林"}""", json(Sample(1, "小林")))
        /**
         * The null keyword entry is dropped, map keys stay as given, and the nested object's
         * fields are snake-cased.
         */
        assertEquals("""{"per_page":20,"filters":{"is_default":0}}""", json(mapOf("per_page" to 20, "filters" to Sample(0, null), "keyword" to null)))
        assertEquals("application/json; charset=utf-8", "".toRequestBody().contentType().toString())
    }
}
