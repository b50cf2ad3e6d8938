/*
 * Creates delegates for Activity intent extras and Fragment arguments.
 */
package galretor.core.extensions

import android.app.Activity

import androidx.fragment.app.Fragment

fun <T> bindExtra(key: String) = BindLoader<Activity, T>(key)

fun <T> bindArgument(key: String) = BindLoader<Fragment, T>(key)
