// Stand-in for Aliyun number auth's AbstractPnsViewDelegate (com.mobile.auth.gatewayauth.ui), which
// no registry here serves: the app's hook into a login page, which never opens here.
package com.mobile.auth.gatewayauth.ui

import android.view.View

abstract class AbstractPnsViewDelegate {
    abstract fun onViewCreated(view: View)
}
