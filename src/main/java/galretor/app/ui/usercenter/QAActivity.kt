/*
 * Shows a list of questions with collapsible answers, loaded when the activity is created and
 * again on pull-to-refresh, which replaces the whole list. Tapping a question or its arrow toggles
 * that QA's expand flag and rebinds every row, so answer visibility and arrow rotation follow the
 * flag.
 */
package galretor.app.ui.usercenter

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import galretor.app.R
import galretor.app.model.QA
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.visible
import galretor.core.extensions.with
import kotlinx.android.synthetic.main.activity_qa.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector
import org.jetbrains.anko.onClick

class QAActivity : BaseActivity() {

  /**
   * Created and attached to contentRV on first use, after setContentView has run.
   */
  val adapter: SlimAdapter by lazy {
    SlimAdapter
    .create()
    .register<QA>(R.layout.item_qa) { data, injector ->
      injector
        .text(R.id.questionTV, data.question)
        .text(R.id.answerTV, data.answer)
        .visibility(R.id.answerTV, data.expand.toVisibility())
        .with(R.id.arrowIV, IViewInjector.Action<View> {
          // The arrow turns 90 degrees while expanded and stays at 0 when collapsed.
          it.rotation = if (data.expand) 90.0f else 0.0f
        })
        .clicked(R.id.questionTV, View.OnClickListener {
          // The state lives on the model object, so the full rebind redraws this row from it.
          data.expand = !data.expand
          adapter.notifyDataSetChanged()
        })
        .clicked(R.id.arrowIV, View.OnClickListener {
          data.expand = !data.expand
          adapter.notifyDataSetChanged()
        })
    }
    .attachTo(contentRV.also {
      it.layoutManager = LinearLayoutManager(this)
    })
  }

  @SuppressLint("CheckResult")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_qa)

    setup()
    loadData()
  }

  private fun setup() {
    titleTV.text = "常见问题"
    backIV.visible()
    backIV.onClick { finish() }

    refreshL.setOnRefreshListener { loadData() }
    // All items come in one response, so only refresh is offered.
    refreshL.setEnableLoadMore(false)
  }

  @SuppressLint("CheckResult")
  private fun loadData() {
    Net.getQA()
       .with(stateL, refreshL) { loadData() }
       .bindToLifecycle(this)
       .subscribeNext {
         // A null list yields an empty list, which clears the rows.
         adapter.updateData(it.data ?: listOf())
       }
  }

}
