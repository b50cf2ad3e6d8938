// Stand-in for RxKit's RxNetTool (com.tamsiree.rxkit), which no registry here serves: only the
// member this app calls.
package com.tamsiree.rxkit

import android.content.Context
import android.net.ConnectivityManager

object RxNetTool {
    /** Whether the active network is connected, as ConnectivityManager tells. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
