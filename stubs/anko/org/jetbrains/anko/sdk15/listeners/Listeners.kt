// Stand-in for Anko's sdk15 listeners (org.jetbrains.anko.sdk15.listeners), which no registry here
// serves: only the member this app calls.
package org.jetbrains.anko.sdk15.listeners

import android.view.View

/** Sets a click listener that gets the clicked view; does nothing on a null view. */
fun View?.onClick(l: (v: View?) -> Unit) {
    this?.setOnClickListener { l(it) }
}
