/*
 * Shows a feedback form, sends its text to the server and, on success, swaps the form for a
 * success panel. The commit button is enabled only while the text field holds something. The
 * request chain is tied to this activity's lifecycle, shows a loading state while pending and
 * toasts any error. After success, the same button is relabelled and closes the screen.
 */
package galretor.app.ui.usercenter

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.extensions.gone
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toastOnError
import galretor.core.extensions.visible
import galretor.core.extensions.withLoading

import kotlinx.android.synthetic.main.activity_feedback.*

import org.jetbrains.anko.onClick

class FeedbackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setup()
    }

    private fun setup() {
        titleTV.text = "意见反馈"
        backIV.onClick {
            finish()
        }

        commitTV.onClick {
            commit()
        }

        contentET.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only null or empty text disables the button, so text made only of spaces can
                // still be sent.
                commitTV.isEnabled = !s.isNullOrEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    private fun commit() {
        // The text is sent as typed, without trimming. inflateSuccess runs only when the request
        // emits a success value.
        Net.feedback(contentET.text.toString())
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext {
                    inflateSuccess()
                }
    }

    private fun inflateSuccess() {
        feedbackTV.gone()
        contentET.gone()
        successLL.visible()
        commitTV.text = "完成"
        // Enabled regardless of the text, since the text field is now hidden.
        commitTV.isEnabled = true
        // Replaces the earlier commit listener, so a second tap closes the screen instead of
        // sending the feedback again.
        commitTV.onClick {
            finish()
        }
    }
}
