/*
 * Starts the app from the launcher, then checks that consent was stored and that the home tab
 * lists the products the server returned.
 */
package galretor.app

import galretor.app.ui.main.MainActivity
import galretor.core.store.Prefs

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun theLauncherAsksForConsentThenTheHomeTabListsTheServersProducts() {
        val main = startApp()
        assertTrue(main is MainActivity)
        assertTrue(Prefs.protocolAgreed)
        waitUntil { main.texts().contains("正在竞拍") }
        assertTrue(main.texts().contains("林远航 新秀金属卡 评级9分"))
    }
}
