// Stand-in for RxImagePicker (com.qingmei2.rximagepicker.core), which no registry here serves: only
// the members this app calls. A headless fragment starts the system's pick or capture intent and
// emits the uri of the activity result, then completes (a cancel emits nothing). A capture goes to
// cache/rximagepicker/<time>.jpg through the app's FileProvider (authority = package name), whose
// paths must include <cache-path name="rximagepicker" path="rximagepicker/" />.
package com.qingmei2.rximagepicker.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.File

/** A picked or captured image. */
class Result(val uri: Uri)

class RxImagePicker private constructor() {

    fun openGallery(activity: FragmentActivity): Observable<Result> =
        start(activity, Intent(Intent.ACTION_PICK).setType("image/*"), null)

    fun openCamera(activity: FragmentActivity): Observable<Result> {
        val file = File(activity.cacheDir, "rximagepicker/${System.currentTimeMillis()}.jpg")
        file.parentFile?.mkdirs()
        val uri = FileProvider.getUriForFile(activity, activity.packageName, file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return start(activity, intent, uri)
    }

    private fun start(activity: FragmentActivity, intent: Intent, output: Uri?): Observable<Result> {
        val fragment = PickerFragment()
        fragment.intent = intent
        fragment.output = output
        activity.supportFragmentManager.beginTransaction().add(fragment, "rximagepicker").commitNow()
        return fragment.results
    }

    /** Starts the intent once added and passes on its result. */
    class PickerFragment : Fragment() {
        internal var intent: Intent? = null
        internal var output: Uri? = null
        internal val results = PublishSubject.create<Result>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            intent?.let { startActivityForResult(it, 1) }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val uri = if (resultCode == Activity.RESULT_OK) data?.data ?: output else null
            if (uri != null) results.onNext(Result(uri))
            results.onComplete()
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    companion object {
        @JvmStatic
        fun create() = RxImagePicker()
    }
}
