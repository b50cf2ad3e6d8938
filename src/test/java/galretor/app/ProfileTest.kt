/*
 * Covers the screens reached from the Me page: the profile editor, settings, about, group info,
 * feedback and the FAQ. Each test opens its screen from startMe() with tap and opened, acts on it,
 * and checks the result on screen, in toasts and dialogs, and on the server through await on Net
 * calls. The profile test also compares the server profile with Session.current.user, so a change
 * must land in both places. In the avatar flow the test answers each activity started for a
 * result, the picker first and the crop after it, in the order the app asks.
 */
package galretor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker

import com.yalantis.ucrop.UCrop

import galretor.app.config.Config
import galretor.app.net.Net
import galretor.app.ui.common.WebActivity
import galretor.core.Core
import galretor.core.store.Prefs
import galretor.core.store.Session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import java.io.File

class ProfileTest : AccountAppTest() {

    /**
     * Signs in first, because the editor saves to the signed-in profile, then returns the editor
     * opened from the Me page's avatar row.
     */
    private fun editProfile(): Activity {
        signIn()
        return opened(startMe().also { it.tap(R.id.avatarLL) })
    }

    @Test
    fun theAvatarNameGenderAndBirthdayAreSavedAndShown() {
        val edit = editProfile()
        // The permissions are granted on the application shadow before the avatar tap, so choosing
        // the gallery starts the pick intent straight away.
        shadowOf(Core.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        edit.click(R.id.avatarLL)
        dialog().click(R.id.galleryTV)
        // The same bytes serve as both the picked and the cropped image.
        val image = javaClass.getResourceAsStream("/stubserver/img/avatar.png")!!.readBytes()
        val picked = File(Core.instance.cacheDir, "picked.png").apply { writeBytes(image) }
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // uCrop's screen cannot crop with the host's graphics: the test answers as it does, with
        // the cropped image written where the app asked.
        val crop = shadowOf(edit).nextStartedActivityForResult
        // UCrop.getOutput reads the output uri that the app put into its crop intent; the test
        // writes the image there before it answers.
        val output = UCrop.getOutput(crop.intent)!!
        File(output.path!!).writeBytes(image)
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        // Upload is done once the session's avatar path contains /uploads/, and the server profile
        // must then hold the same value.
        waitUntil { Session.current!!.user.avatar!!.contains("/uploads/") }
        assertEquals(Session.current!!.user.avatar, await(Net.getProfile()).data!!.avatar)

        edit.click(R.id.genderLL)
        dialog().click(R.id.female)
        waitUntil { edit.text(R.id.genderTV) == "女" }

        edit.click(R.id.birthLL)
        val picker = dialog() as AlertDialog
        // Takes the first NumberPicker in layout order as the year. Setting value does not notify
        // the listener, so the test calls it by hand (1995 → 2000). Month and day stay as they
        // were, which turns the saved birthday into 2000-06-18.
        val year = findPickers(picker.window!!.decorView).first()
        year.value = 2000
        shadowOf(year).onValueChangeListener.onValueChange(year, 1995, 2000)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { edit.text(R.id.birthTV) == "2000-06-18" }

        val name = opened(edit.also { it.click(R.id.nameLL) })
        name.type(R.id.nameET, "新昵称")
        name.click(R.id.rightTV)
        waitUntil { name.isFinishing }
        // nameTV is checked only after leaving and returning to the editor.
        edit.leaveAndReturn()
        assertEquals("新昵称", edit.text(R.id.nameTV))
        val user = await(Net.getProfile()).data!!
        assertEquals(listOf("新昵称", "female", "2000-06-18"), listOf(user.name, user.gender, user.birthday))
        // The session user must equal the server profile in every field except localToken, which
        // only the local copy holds.
        assertEquals(user.copy(localToken = Session.current!!.user.localToken), Session.current!!.user)
    }

    /**
     * Collects NumberPickers depth-first in child order; any view that is neither a picker nor a
     * group adds nothing.
     */
    private fun findPickers(view: View): List<NumberPicker> = when (view) {
        is NumberPicker -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { findPickers(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun anEmptyNameIsRefused() {
        val name = opened(editProfile().also { it.click(R.id.nameLL) })
        // The save button starts out disabled, yet a click on it still shows the empty-name toast
        // and leaves the editor open. Typing a character and then clearing it disables the button
        // again, and the server name stays "卡友小林".
        assertFalse(name.findViewById<View>(R.id.rightTV).isEnabled)
        name.click(R.id.rightTV)
        waitUntil { lastToast() == "昵称不能为空" }
        assertFalse(name.isFinishing)
        name.type(R.id.nameET, "x")
        name.type(R.id.nameET, "")
        assertFalse(name.findViewById<View>(R.id.rightTV).isEnabled)
        assertEquals("卡友小林", await(Net.getProfile()).data!!.name)
    }

    @Test
    fun settingsShowTheVersionLogOutAndSwitchTheEnvironment() {
        signIn()
        val main = startMe()
        val setting = opened(main.also { it.tap(R.id.settingIV) })
        assertEquals("1.0.0", setting.text(R.id.versionTV))
        setting.click(R.id.logoutTV)
        // Cancelling the logout dialog keeps both the session and the settings screen; confirming
        // clears Session.current and finishes the screen.
        dialog().click(R.id.cancelTV)
        assertTrue(Session.current != null && !setting.isFinishing)
        setting.click(R.id.logoutTV)
        assertTrue(dialog().window!!.decorView.texts().contains("确认退出登录吗？"))
        dialog().click(R.id.confirmTV)
        assertNull(Session.current)
        assertTrue(setting.isFinishing)

        signIn()
        val hidden = opened(main.also { it.tap(R.id.settingIV) })
        // envTV is hidden, yet a click on it still switches Prefs.isProdEnv to false and clears
        // the session.
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.envTV).visibility)
        hidden.click(R.id.envTV)
        assertFalse(Prefs.isProdEnv)
        assertNull(Session.current)
    }

    @Test
    fun aboutOpensItsPagesAndGroupInfoCopiesTheContact() {
        val main = startMe()
        val about = opened(opened(main.also { it.tap(R.id.settingIV) }).also { it.click(R.id.aboutLL) })
        // These three entries open WebActivity with different titles but the same
        // Config.info.protocolUrl.
        listOf(R.id.action0TV to "特别声明", R.id.action1TV to "使用帮助", R.id.action3TV to "隐私政策").forEach { (id, title) ->
            about.click(id)
            val web = shadowOf(about).nextStartedActivity
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            assertEquals(title, web.getStringExtra("title"))
            assertEquals(Config.info.protocolUrl, web.getStringExtra("url"))
        }
        about.click(R.id.action2TV)
        // The fourth entry opens the market link for the app's package id instead of a web page.
        assertEquals("market://details?id=galretor.app", shadowOf(about).nextStartedActivity.dataString)

        val group = opened(main.also { it.tap(R.id.groupTV) })
        group.click(R.id.copyTV)
        val clipboard = Core.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("group_contact001", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", lastToast())
    }

    @Test
    fun feedbackIsSentAndAnEmptyTextIsRefused() {
        val feedback = opened(opened(startMe().also { it.tap(R.id.settingIV) }).also { it.click(R.id.reportTV) })
        assertFalse(feedback.findViewById<View>(R.id.commitTV).isEnabled)
        // Whitespace alone enables the button but is refused with a toast; clearing the field
        // disables the button again.
        feedback.type(R.id.contentET, "  ")
        feedback.click(R.id.commitTV)
        waitUntil { lastToast() == "请输入反馈内容" }
        feedback.type(R.id.contentET, "")
        assertFalse(feedback.findViewById<View>(R.id.commitTV).isEnabled)

        feedback.type(R.id.contentET, "希望增加足球卡")
        feedback.click(R.id.commitTV)
        // After a successful send the button text becomes "完成" and the success panel shows; a
        // second click then finishes the screen.
        waitUntil { feedback.text(R.id.commitTV) == "完成" }
        assertEquals(View.VISIBLE, feedback.findViewById<View>(R.id.successLL).visibility)
        feedback.click(R.id.commitTV)
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun theFaqListsQuestionsAndOpensAndClosesAnAnswer() {
        val qa = opened(startMe().also { it.tap(R.id.qaTV) })
        // The FAQ is read from the server so the screen can be compared with it.
        val faq = await(Net.getQA()).data!!
        waitUntil { qa.texts().contains(faq[0].question) }
        assertFalse(qa.texts().contains(faq[0].answer))
        // click targets the first questionTV; opening shows its answer and turns the arrow to 90°,
        // and a second click hides the answer again.
        qa.click(R.id.questionTV)
        waitUntil { qa.texts().contains(faq[0].answer) }
        assertEquals(90f, qa.findViewById<View>(R.id.arrowIV).rotation)
        qa.click(R.id.questionTV)
        waitUntil { !qa.texts().contains(faq[0].answer) }
        // The questions appear in the same order the server returns them.
        assertEquals(faq.map { it.question }, qa.texts().filter { q -> faq.any { it.question == q } })
    }
}
