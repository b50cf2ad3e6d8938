/*
 * Screen for changing the user's nickname. Typing in the name field toggles the header's save
 * button, and tapping it sends the name as a profile update, tied to this screen's lifecycle and
 * shown with a loading indicator. A successful reply with user data replaces the stored session
 * user, keeping the old local token, and then closes the screen.
 */
package galretor.app.ui.usercenter

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toastOnError
import galretor.core.extensions.visible
import galretor.core.extensions.withLoading
import galretor.core.store.Session
import galretor.core.store.getSession

import kotlinx.android.synthetic.main.activity_edit_name.*

import org.jetbrains.anko.onClick

class EditNameActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_edit_name)
    setup()
  }

  private fun setup() {
    backIV.onClick { finish() }

    titleTV.text = "昵称"
    rightTV.text = "保存"
    rightTV.visible()
    rightTV.onClick { save() }

    // Save is only enabled while a name has been entered. It starts disabled, as nothing is typed
    // yet and the watcher below runs only on a change.
    rightTV.isEnabled = false
    rightTV.alpha = 0.5f
    nameET.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Any character counts, so a single space enables saving.
        rightTV.isEnabled = !s.isNullOrEmpty()
        // Dimming mirrors the enabled state: 1.0 when enabled, 0.5 when not.
        rightTV.alpha = if (rightTV.isEnabled) 1.0f else 0.5f
      }
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
  }

  private fun save() {
    Net.updateProfile(nameET.text.toString(), null, null, null)
        .bindToLifecycle(this)
        .withLoading(this)
        .toastOnError()
        .subscribeNext {
          // A reply without data does nothing, so the screen stays open.
          it.data?.let { user ->
            val session = getSession(this)!!
            // The new session would otherwise lack the current local token.
            user.localToken = session.user.localToken
            Session.open(user)
            finish()
          }
        }
  }
}
