/*
 * Shows the session user's avatar, name, id, gender and birthday, and lets each row be changed.
 * Gender, birthday and avatar changes go through Net.updateProfile. The returned user gets the
 * current session's localToken, is stored with Session.open, and the views are redrawn from the
 * session. The avatar path runs through several steps: a permission request, ImageDialog, the
 * camera or gallery picker, and a UCrop screen into a cache file. It then goes through
 * onActivityResult, an upload, and finally the profile update. Name editing is delegated to
 * EditNameActivity, and onResume reloads the views when it returns.
 */
package galretor.app.ui.usercenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle

import com.bigkoo.pickerview.TimePickerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.qingmei2.rximagepicker.core.RxImagePicker
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.yalantis.ucrop.UCrop

import galretor.app.R
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.app.ui.dialog.GenderDialog
import galretor.app.ui.dialog.ImageDialog
import galretor.app.utils.DateUtils
import galretor.core.extensions.requestPermissionsWithCallback
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toastOnError
import galretor.core.extensions.withLoading
import galretor.core.store.Session
import galretor.core.store.getSession

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_edit_profile.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class EditProfileActivity : BaseActivity() {

    /**
     * Built once, on first use in modifyBirthday, and then reused. Calendar months are zero-based,
     * so the range runs from 1 January 1900 to 1 January 2100.
     */
    private val timepicker: TimePickerView by lazy {
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        startDate.set(1900,0,1)
        val endDate = Calendar.getInstance()
        endDate.set(2100,0,1)
        //时间选择器
        TimePickerView.Builder(this, TimePickerView.OnTimeSelectListener {date, v ->
            //选中事件回调
            var birth = DateUtils.getBirthDay(date)
            // Only the birthday argument is filled in; the other three fields are passed as null.
            Net.updateProfile(null,null,birth,null)
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext {
                    it.data?.let {
                        // Copies the current session user's localToken onto the returned user
                        // before storing it. This needs an open session, or the !! throws.
                        it.localToken = getSession(this)!!.user.localToken
                        Session.open(it)
                        // Redraws the views from the session that was just replaced.
                        inflateUser()
                    }
            }
        }).setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("年","月","日","","","")
            .isCenterLabel(false)
            .setDividerColor(Color.DKGRAY)
            .setContentSize(21)
            .setCancelColor(resources.getColor(R.color.text_main))
            .setSubmitColor(resources.getColor(R.color.colorPrimary))
            .setDate(selectedDate)
            .setRangDate(startDate, endDate)
            .setBackgroundId(0x30000000)
            .setDecorView(null)
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        setup()
    }

    private fun setup() {
        backIV.onClick {
            finish()
        }

        titleTV.text = "个人信息"

        avatarLL.onClick {
            modifyAvatar()
        }

        nameLL.onClick {
            startActivity<EditNameActivity>()
        }

        genderLL.onClick {
            modifyGender()
        }

        birthLL.onClick {
            modifyBirthday()
        }
    }

    /**
     * Reloading on every resume lets a name changed in EditNameActivity show up on return.
     */
    override fun onResume() {
        super.onResume()
        inflateUser()
    }

    fun inflateUser() {
        // With no session or no user, the views are left unchanged.
        getSession(this)?.user?.let {
            Glide.with(this)
                .load(it.avatar)
                .transform(CircleCrop())
                .into(avatarIV)
            nameTV.text = it.name
            idTV.text = it.id
            // A null gender or birthday shows the placeholder text instead.
            genderTV.text = it.genderText ?: "设置"
            birthTV.text = it.birthday ?: "设置"
        }
    }

    private fun saveAvatar(path: String) {
        // The upload must finish first. flatMap passes its returned file reference as the second
        // argument of updateProfile, or null if the response has no data.
        Net.uploadImage(File(path))
            .flatMap {
                Net.updateProfile(null,it.data?.file,null,null)
            }
            .bindToLifecycle(this)
            .withLoading(this)
            .toastOnError()
            .subscribeNext {
                it.data?.let {
                    it.localToken = getSession(this)!!.user.localToken
                    Session.open(it)
                    inflateUser()
                }
            }
    }

    private fun modifyAvatar() {
        // Storage and camera permissions are asked for together; if they are not granted, nothing
        // else happens.
        requestPermissionsWithCallback(arrayListOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA)
        ) { granted ->
            if (granted) {
                val dialog = ImageDialog()
                dialog.show(supportFragmentManager
                ) {
                    // Index 0 opens the camera, and any other index opens the gallery.
                    if (it == 0) {
                        //camera
                        RxImagePicker.create()
                            .openCamera(this)
                            .subscribeNext {
                                crop(it.uri)
                        }
                    } else {
                        //album
                        RxImagePicker.create()
                            .openGallery(this)
                            .subscribeNext {
                                crop(it.uri)
                        }
                    }
                }
            }
        }
    }

    fun crop(uri: Uri){
        // The file is named after the current milliseconds inside the session's cache directory,
        // so each crop writes a new file. This needs an open session.
        val path = "${getSession(this)!!.io.globleCacheDir}${File.separator}${System.currentTimeMillis()}.jpg"
        val file = File(path)
        if (!file.exists()) {
            file.createNewFile()
        }

        // A 1f:1f ratio forces a square crop. The result comes back through onActivityResult with
        // UCrop.REQUEST_CROP.
        val crop = UCrop.of(uri,Uri.fromFile(file)).withAspectRatio(1f, 1f)
        val options = UCrop.Options()
        options.setToolbarColor(resources.getColor(R.color.colorPrimary))
        options.setStatusBarColor(resources.getColor(R.color.colorPrimaryDark))
        options.setHideBottomControls(true)
        options.setLogoColor(resources.getColor(R.color.black))
        options.setToolbarWidgetColor(resources.getColor(R.color.white))
        options.setCircleDimmedLayer(true)
        crop.withOptions(options)
            .start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, missing data and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == UCrop.REQUEST_CROP) {
                UCrop.getOutput(data)?.path?.let {
                    if (!it.isNullOrEmpty()) {
                        saveAvatar(it)
                    }
                }
            }
        }
    }

    private fun modifyGender() {
        val dialog = GenderDialog()
        dialog.show(supportFragmentManager) {
            // Index 0 maps to "male" and any other index to "female".
            var genderString = if (it == 0) "male" else "female"
            Net.updateProfile(null,null,null,genderString)
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext {
                    it.data?.let {
                        it.localToken = getSession(this)!!.user.localToken
                        Session.open(it)
                        inflateUser()
                    }
            }
        }
    }

    private fun modifyBirthday() {
        val selectedDate = Calendar.getInstance()
        // Preselects the stored birthday when it is not blank; otherwise the picker starts on the
        // current date.
        getSession(this)!!.user.birthday.let {
            if (!(it.isNullOrBlank())) {
                selectedDate.time = DateUtils.getBirthDayDate(getSession(this)!!.user.birthday!!)
            }
        }
        // The picker is shared, so its date is reset each time it is opened.
        timepicker.setDate(selectedDate)
        timepicker.show()
    }
}
