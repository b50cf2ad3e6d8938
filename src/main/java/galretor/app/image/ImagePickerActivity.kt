/*
 * An Android screen for picking local images or videos, browsing them by folder, taking a photo
 * from a camera cell and optionally cropping a single image with UCrop. Folder data moves from
 * LocalMediaLoader into the folders list and then into two SlimAdapter lists. One is a four-column
 * grid of the current folder's items, and the other is a folder chooser shown while folderMode is
 * true. The selected list is shared state: onSelect changes it and the grid binder reads it to
 * draw badges and disabled cells. The click and result paths that close the screen all call
 * finish(), which clears cache and posts an ImagePickEvent with the request code and the selection
 * on RxBus.
 */
package galretor.app.image

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import cn.talneno.image.entity.LocalMediaFolder
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.yalantis.ucrop.UCrop
import galretor.app.R
import galretor.app.bus.ImagePickEvent
import galretor.app.bus.ImagePreviewNextEvent
import galretor.app.image.entity.LocalMedia
import galretor.app.image.model.LocalMediaLoader
import galretor.app.ui.BaseActivity
import galretor.core.annotation.Backable
import galretor.core.bus.RxBus
import galretor.core.extensions.bindExtra
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.image
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.resDrawable
import galretor.core.extensions.asDp
import galretor.core.extensions.onRXEvent
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.visible
import galretor.core.store.getSession
import galretor.core.widget.SimpleToast
import galretor.core.wrapper.ExtraSpace
import java.io.File
import kotlinx.android.synthetic.main.activity_image_picker.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

@Backable
class ImagePickerActivity : BaseActivity() {
    companion object {
        /**
         * Shared with ImagePreviewActivity to pass the selection across; onResume() takes it back
         * and finish() resets it to null.
         */
        var cache: ArrayList<LocalMedia>? = null
    }

    /**
     * Passed back unchanged in ImagePickEvent, so the receiver can match the result to its
     * request.
     */
    val code by bindExtra<String>("code")
    /**
     * Maximum number of picks; 1 switches to single-pick mode, where a tap either finishes at once
     * or opens the cropper.
     */
    val count by bindExtra<Int>("count")
    /**
     * 0f means no cropping in single-pick mode; any other value is used as the crop aspect
     * 1:ratio.
     */
    val ratio by bindExtra<Float>("ratio")
    val video: Boolean? by bindExtra<Boolean>("video")

    /**
     * Set by takePhoto before the camera starts. inflateData uses it once the reloaded folders
     * contain that path, and then clears it.
     */
    var cameraPath: String? = null
    /**
     * Every assignment goes through onModeChange, so folderRV visibility and the title always
     * follow the mode.
     */
    var folderMode: Boolean = false
        set(value){
            field = value
            onModeChange()
        }
    /**
     * Index into folders. Only folder 0 turns a media item with a null path into the camera cell.
     */
    var folderIndex = 0

    /**
     * True while UCrop is open, so the onResume that follows the cropper skips reloading.
     */
    var toCrop = false

    val includeVideo: Boolean
        get() {
            return video == true
        }

    val folders = arrayListOf<LocalMediaFolder>()
    val selected = arrayListOf<LocalMedia>()

    /**
     * For each item, the badge shows its 1-based position in selected; for example, the second
     * pick shows "2". Images and videos cannot be mixed: once an image is selected, video cells
     * get disableV and lose selectTV, and the reverse holds as well.
     */
    private val imagesAdapter by lazy {
        SlimAdapter.create(SlimAdapterEx::class.java)
                .register<LocalMedia>(R.layout.item_image_picker_image, { media, injector ->
                    if (folderIndex == 0 && media.path == null)
                        injector.visible(R.id.cameraIV)
                                .gone(R.id.selectTV)
                                .gone(R.id.selectedV)
                                .gone(R.id.disableV)
                                .gone(R.id.contentIV)
                                .gone(R.id.videoIV)
                                .clicked(R.id.cameraIV) {
                                    takePhoto()
                                }
                    else
                        injector.gone(R.id.cameraIV)
                                .visible(R.id.selectTV)
                                .run {
                                    val index = selected.indexOfFirst { it.path == media.path }
                                    // True only when the selection is non-empty and every selected
                                    // item is a video.
                                    val selectedVideo = selected.isNotEmpty() && !selected.any { !it.isVideo }
                                    val selectedImage = selected.isNotEmpty() && selected.all { !it.isVideo }
                                    val enable = selected.isEmpty() || ((selectedImage && !media.isVideo)
                                            || (selectedVideo && media.isVideo))
                                    val active = index >= 0
                                    selected(R.id.selectTV, active)
                                            .text(R.id.selectTV, if (active) (index + 1).toString() else "")
                                            .visibility(R.id.selectedV, active.toVisibility())
                                            .visibility(R.id.disableV, enable.toVisibilityReverse())
                                            .visibility(R.id.selectTV, enable.toVisibility())
                                            .visibility(R.id.videoIV, media.isVideo.toVisibility())
                                }.visible(R.id.contentIV)
                                .image(R.id.contentIV, media.path ?: "")
                                .clicked(R.id.contentIV) {
                                    this@ImagePickerActivity.onSelect(media)
                                }

                }).attachTo(contentRV
                .also { it.layoutManager = GridLayoutManager(this, 4) })
    }

    /**
     * The first row is an ExtraSpace. Each folder row shows the name and the count of items with a
     * path, such as "name(12)", taken from medias or images depending on includeVideo. The cover
     * is the first such item.
     */
    private val foldersAdapter by lazy {
        SlimAdapter.create(SlimAdapterEx::class.java)
                .registerExtraSpace()
                .register<LocalMediaFolder>(R.layout.item_image_picker_folder, { folder, injector ->
                    injector.text(R.id.nameTV, "${folder.name}(${(if (includeVideo) folder.medias else folder.images).count { it.path != null }})")
                            .image(R.id.coverIV, if (includeVideo) folder.medias.firstOrNull { it.path != null }?.path
                            else folder.images.firstOrNull { it.path != null }?.path)
                            .clicked(R.id.folderLL) {
                                // Tapping a folder leaves folder mode and fills the grid with that
                                // folder's items.
                                folderIndex = folders.indexOf(folder)
                                folderMode = false
                                imagesAdapter.updateData(if (includeVideo) folders[folderIndex].medias else folders[folderIndex].images)
                            }
                }).attachTo(folderRV
                        .also { it.layoutManager = LinearLayoutManager(this) })
    }

    /**
     * setup registers the listeners before loadData can fill the views from the loader cache.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_picker)
        setup()
        loadData()
    }

    private fun setup() {
        backIV.onClick {
            // Clears the selection first, so the posted event carries an empty list, which acts as
            // a cancel.
            selected.clear()
            finish()
        }
        rightTV.text = "取消"
        rightTV.visible()
        // Closes the folder list if it is open; otherwise it cancels the same way back does.
        rightTV.onClick {
            if (folderMode)
                folderMode = false
            else {
                selected.clear()
                finish()
            }
        }
        titleTV.onClick {
            if (!folderMode)
                folderMode = true
        }
        titleTV.setCompoundDrawablesWithIntrinsicBounds(null, null, resDrawable(R.drawable._image_picker_arrow), null)
        titleTV.setCompoundDrawablePadding(1.asDp)

        // The preview/continue bar appears only in multi-pick mode.
        bottomLL.visibility = (count > 1).toVisibility()

        previewTV.onClick {
            preview()
        }
        continueTV.onClick {
            finish()
        }

        // The preview screen's "next" replaces the selection with the items still checked in
        // cache. If cache is null, the result is empty.
        onRXEvent<ImagePreviewNextEvent> {
            selected.clear()
            selected.addAll(cache?.filter { it.isChecked } ?: emptyList())
            finish()
        }
    }

    /**
     * When allowed, shows the loader's cached folders at once. It then always asks the loader to
     * reload and refills on each emission, for as long as the activity's lifecycle allows.
     */
    private fun loadData(withCache: Boolean = true) {
        if (withCache && LocalMediaLoader.instance.folders.isNotEmpty()) {
            folders.clear()
            folders.addAll(LocalMediaLoader.instance.folders)
            inflateData()
        }
        LocalMediaLoader.instance.loadMedia().bindToLifecycle(this)
                .subscribeNext {
                    folders.clear()
                    folders.addAll(LocalMediaLoader.instance.folders)
                    inflateData()
                }

    }

    /**
     * Expects folders to be non-empty, since folders[0] is indexed directly.
     */
    private fun inflateData() {
        // Clamps the index if the folder list shrank; for example, index 5 with 3 folders becomes
        // 0.
        if (folderIndex >= folders.size)
            folderIndex = 0
        // Folder 0's medias serve as the full set: selected items whose path is no longer there,
        // such as deleted files, are dropped.
        selected.removeAll{ that -> !folders[0].medias.any{ it.path == that.path } }
        imagesAdapter.updateData(if (includeVideo) folders[folderIndex].medias else folders[folderIndex].images)
        // ExtraSpace is prepended so it is the first row of the folder list.
        foldersAdapter.updateData(arrayListOf<Any>(ExtraSpace()).also { it.addAll(folders) })
        onModeChange()
        onSelectedChanged()
        // After a camera capture, the new file is selected once it appears in folder 0. With count
        // 1 and ratio 0f, that selection finishes the screen straight away.
        if (!cameraPath.isNullOrBlank()) {
            val path = cameraPath
            cameraPath = null
            folders[0].medias.firstOrNull { it.path == path }?.run(::onSelect)
        }
    }

    /**
     * The title update is guarded because the mode can change before any folders have loaded.
     */
    private fun onModeChange() {
        folderRV.visibility = folderMode.toVisibility()
        if (folders.isNotEmpty())
            titleTV.text = if (folderMode) "相册" else folders[folderIndex].name
    }

    /**
     * cache is cleared before the event is posted, so the preview hand-off never outlives this
     * screen.
     */
    override fun finish() {
        cache = null
        RxBus.defaultBus.post(ImagePickEvent(code, selected))
        super.finish()
    }

    /**
     * Preview and continue are enabled only with a selection, and the badge shows its size.
     */
    private fun onSelectedChanged() {
        previewTV.isEnabled = selected.isNotEmpty()
        continueTV.isEnabled = selected.isNotEmpty()
        continueCountTV.visibility = selected.isNotEmpty().toVisibility()
        continueCountTV.text = "${selected.size}"
    }

    /**
     * Toggles data by path. For example, with count 3 and two items selected, a new tap adds a
     * third. A fourth tap then shows the limit toast and changes nothing. A video can be picked
     * only when nothing is selected, and picking it finishes the screen at once.
     */
    internal fun onSelect(data: LocalMedia) {
        val index = selected.indexOfFirst { it.path == data.path }
        if (index == -1) {
            if (data.isVideo) {
                if (selected.isEmpty()) {
                    selected.add(data)
                    finish()
                } else
                    SimpleToast.show("不可同时选择视频与照片")
                return
            }
            if (count == 1) {
                if (ratio == 0f) {
                    data.isChecked = true
                    selected.add(data)
                    finish()
                } else
                    crop(data)
            } else {
                // The limit check runs only on add; deselecting is always allowed.
                if (selected.size == count) {
                    SimpleToast.show("最多选择${count}张")
                    return
                }
                data.isChecked = true
                selected.add(data)
                imagesAdapter.notifyDataSetChanged()
                onSelectedChanged()
            }
        } else {
            selected.remove(data)
            data.isChecked = false
            imagesAdapter.notifyDataSetChanged()
            onSelectedChanged()
        }
    }

    /**
     * Runs after the camera, the preview and the cropper. Reloading without the cached shortcut
     * lets a newly taken photo appear.
     */
    override fun onResume() {
        super.onResume()
        if (toCrop) {
            toCrop = false
            return
        }
        // Picks up the selection as it stands in cache, e.g. after returning from the preview
        // screen, once.
        if (cache != null) {
            selected.clear()
            selected.addAll(cache!!)
            cache = null
        }
        loadData(false)
    }

    /**
     * The destination file is named by the current millis and keeps the source file's extension.
     * It is created under the session's cache directory. A ratio of 0.75 gives an aspect of
     * 1:0.75, and the circular dim layer is used only for a ratio of 1f.
     */
    private fun crop(media: LocalMedia) {
        toCrop = true

        val ratio = this.ratio

        val file = File("${getSession(this)!!.io.globleCacheDir}${File.separator}${System.currentTimeMillis()}.${File(media.path!!).extension}")
        if (!file.exists()) {
            file.createNewFile()
        }
        val crop = UCrop.of(Uri.fromFile(File(media.path!!)), Uri.fromFile(file))
                .withAspectRatio(1f, ratio)
        val options = UCrop.Options()
        options.setToolbarColor(resources.getColor(R.color.colorPrimary))
        options.setStatusBarColor(resources.getColor(R.color.colorPrimaryDark))
        options.setHideBottomControls(true)
        options.setLogoColor(resources.getColor(R.color.black))
        options.setToolbarWidgetColor(resources.getColor(R.color.white))
        options.setCircleDimmedLayer(ratio == 1f)
        crop.withOptions(options)
                .start(this)
    }

    /**
     * On a successful crop, the cropped file becomes the single selection and the screen finishes.
     * Any other outcome resets toCrop, so the next onResume reloads. Camera results need nothing
     * here, because onResume reloads and inflateData picks up cameraPath.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (requestCode == UCrop.REQUEST_CROP) {
                val path = UCrop.getOutput(intent)?.path ?: ""
                selected.add(LocalMedia(path, System.currentTimeMillis()))
                finish()
            }
        } else
            toCrop = false
    }

    /**
     * Copies the selection into cache for ImagePreviewActivity; onResume takes it back on return.
     */
    private fun preview() {
        cache = ArrayList(selected)
        startActivity<ImagePreviewActivity>()
    }

    /**
     * Builds a millis-named .jpg path in the session image directory and exposes it through
     * FileProvider with authority "galretor.app". It grants the camera app read and write access,
     * then starts the capture for a result.
     */
    internal fun takePhoto() {
        val imageAction = {
            cameraPath = "${getSession(this)!!.io.globleImageDir}${File.separator}${System.currentTimeMillis()}.jpg"
            val uri = FileProvider.getUriForFile(this, "galretor.app", File(cameraPath!!))
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .apply { addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION) }, 900)
        }

        val videoAction = {
            cameraPath = "${getSession(this)!!.io.globleImageDir}${File.separator}${System.currentTimeMillis()}.mp4"
            val uri = FileProvider.getUriForFile(this, "galretor.app", File(cameraPath!!))
            startActivityForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .apply { addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION) }, 900)
        }

        // Only image capture is started from the camera cell
        imageAction()
    }
}
