// Stand-in for NetEase Qiyu's RequestPermissionEventEntry (com.qiyukf.unicorn.api.event.entry),
// which no registry here serves.
package com.qiyukf.unicorn.api.event.entry

class RequestPermissionEventEntry(val permissionList: List<String> = emptyList())
