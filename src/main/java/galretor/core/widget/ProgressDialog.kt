/*
 * A dialog fragment whose whole view is a bare ProgressBar. Back presses and outside touches can't
 * cancel it, so whoever shows it must dismiss it. show adds it under one fixed tag.
 */
package galretor.core.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * The loading spinner that SimpleHUD shows.
 */
class ProgressDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)

    fun show(manager: FragmentManager) = show(manager, "progress")
}
