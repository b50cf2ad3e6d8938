/*
 * Exercises the image picker, its preview, cropping through uCrop, the camera tile and the product
 * image previews against a media store that the test fills with single-colour JPEGs.
 * DeviceMediaStore sits in front of Robolectric's provider so inserted rows get a media type and
 * every query's cursor is kept. Counting those cursors and checking that they are closed is how
 * the tests wait for the picker's scans. Native graphics lets each tile or pager page be drawn to
 * a bitmap and named by its centre pixel's colour, which ties what a screen shows to the file put
 * there. The picker's answers arrive on RxBus and are collected in picks.
 */
package galretor.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.trello.rxlifecycle3.android.ActivityEvent
import com.youth.banner.Banner
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.view.UCropView

import galretor.app.bus.ImagePickEvent
import galretor.app.image.ContentImagePreviewActivity
import galretor.app.image.ImagePickerActivity
import galretor.core.Core
import galretor.core.bus.RxBus
import galretor.core.store.Session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver

import java.io.File
import java.time.Duration

/**
 * Builds ContentValues from pairs: an Int stays an integer column, and anything else is stored as
 * its string, such as a path.
 */
private fun values(vararg pairs: Pair<String, Any>) = ContentValues().apply { pairs.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v.toString()) } }

/**
 * The device's media store. Robolectric serves MediaStore with its FakeMediaProvider, which keeps
 * the rows and places the files as Android 10 and later do, but leaves out the media type that the
 * device's store derives from each row's mime type, and has no indexer: on the device, a file an
 * app creates by path on shared storage gets its row from the system.
 */
class DeviceMediaStore : ContentProvider() {
    /**
     * Holds Robolectric's provider for the external files uri. It is taken when this instance is
     * built, before the instance is registered under the same authority, so calls go to that
     * provider rather than back here.
     */
    private val store = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external"))!!
    /**
     * Keeps every cursor a query has returned, in order. The tests count them to see how many
     * scans started and check isClosed to see that those scans ended.
     */
    val cursors = arrayListOf<android.database.Cursor>()

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        store.query(uri, projection, selection, args, order)?.also { cursors += it }
    override fun getType(uri: Uri) = store.getType(uri)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = store.update(uri, values, selection, args)
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = store.delete(uri, selection, args)
    override fun openFile(uri: Uri, mode: String) = store.openFile(uri, mode)
    /**
     * After a row is inserted, its media type is set from the first part of its mime type. For
     * example, "image/jpeg" gives MEDIA_TYPE_IMAGE, "video/mp4" gives MEDIA_TYPE_VIDEO, and no
     * type at all gives MEDIA_TYPE_NONE.
     */
    override fun insert(uri: Uri, values: ContentValues?) = store.insert(uri, values)?.also {
        val type = when (store.getType(it)?.substringBefore('/')) {
            "image" -> FileColumns.MEDIA_TYPE_IMAGE
            "video" -> FileColumns.MEDIA_TYPE_VIDEO
            else -> FileColumns.MEDIA_TYPE_NONE
        }
        store.update(it, values(FileColumns.MEDIA_TYPE to type), null, null)
    }

    /** The row the system's indexer adds for an image an app wrote by path on shared storage. */
    fun index(file: File) = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values(MediaColumns.DISPLAY_NAME to file.name))!!
        .also { store.update(it, values(MediaColumns.DATA to file.path, MediaColumns.DISPLAY_NAME to file.name), null, null) }
}

/**
 * The image screens with photos and clips that the test puts into the device's media store, drawn
 * for real (native graphics) so that a tile or a page shows the colour of the picture it holds.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagesTest : AppTest() {

    /**
     * Set in device() before each test to the provider instance that the resolver reaches.
     */
    private lateinit var media: DeviceMediaStore
    private val picks = arrayListOf<ImagePickEvent>()
    private val resolver get() = Core.instance.contentResolver
    /**
     * The main looper's shadow, which later() and drag() advance so delayed work can run.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun device() {
        // Registers DeviceMediaStore under the media store's authority, so the app's queries and
        // inserts on MediaStore uris reach it.
        media = Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
    }

    /** Saves a picture of one colour (or a clip) as apps do: the store places the file, the app writes it. */
    private fun put(dir: String, name: String, color: Int = Color.RED, width: Int = 80, height: Int = 40): String {
        // A .mp4 name goes to the video collection and anything else to images. The collection
        // decides the row's mime type, and so the media type the row gets.
        val kind = if (name.endsWith(".mp4")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The store chooses where the file goes from the relative path and the name.
        val uri = resolver.insert(kind, values(MediaColumns.DISPLAY_NAME to name, MediaColumns.RELATIVE_PATH to dir))!!
        // The clip is written as JPEG bytes too; only its row marks it as video, so its colour
        // still shows in its tile.
        resolver.openOutputStream(uri)!!.use { picture(color, width, height).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Returns the path the store gave the file, which the tests map back to colours to read
        // the picker's answer.
        return resolver.query(uri, arrayOf(MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
    }

    private fun picture(color: Int, width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun open(intent: Intent): ActivityController<Activity> {
        // Builds the activity the intent names and takes it through setup(), so it is created,
        // started, resumed and shown before it is returned.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * The picker as a caller starts it, with the extras it reads, once it has scanned the store
     * (when it is made and when it shows); its answers are kept in picks.
     */
    private fun picker(count: Int, ratio: Float = 0f, video: Boolean? = null): ActivityController<Activity> {
        val intent = Intent(Core.instance, ImagePickerActivity::class.java)
            .putExtra("code", "feed").putExtra("count", count).putExtra("ratio", ratio)
        // The video extra is left out unless it is given, so the picker then uses its own default.
        video?.let { intent.putExtra("video", it) }
        // Counts the scans before the picker exists, so the wait below looks for two new ones.
        val scans = media.cursors.size
        return open(intent).also {
            // The subscription ends when the picker is destroyed; each pick event it sees is added
            // to picks.
            RxBus.defaultBus.toAutoLifecycleObservable(it.get() as ImagePickerActivity, ImagePickEvent::class.java, ActivityEvent.DESTROY)
                .subscribe { event -> picks += event }
            scanned(scans + 2)
        }
    }

    /** Waits for that many scans of the store to have ended (a scan closes its cursor when it ends). */
    private fun scanned(count: Int) = waitUntil { media.cursors.size >= count && media.cursors.all { it.isClosed } }

    /** The picker stops while what it started runs [away], then comes back and scans again, or ends, as on the device. */
    private fun ActivityController<Activity>.leave(away: () -> Unit) {
        val scans = media.cursors.size
        pause().stop()
        away()
        // If the picker finished while away, it is destroyed. Otherwise it restarts and the test
        // waits for the one scan its return starts.
        if (get().isFinishing) destroy() else restart().resume().also { scanned(scans + 1) }
    }

    /** The rows of a list once it shows [size] of them. */
    private fun rows(activity: Activity, id: Int, size: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(id)
        // Waits for both the adapter's count and the laid-out children to reach size, so every
        // position below has a view holder.
        waitUntil { list.adapter?.itemCount == size && list.childCount == size }
        return (0 until size).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The colour a view shows at its centre, by its strongest channel: "red", "green", "blue" or "" when grey. */
    private fun View.shows(): String {
        // Draws the view into a bitmap of its own size, so the centre pixel is what the screen
        // would show there.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
        return colorName(bitmap.getPixel(width / 2, height / 2))
    }

    private fun colorName(pixel: Int): String {
        val channels = listOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
        // A spread below 60 between the strongest and weakest channel counts as grey. A red JPEG
        // near (254, 0, 0) spreads 254 and its strongest channel is index 0, giving "red". A pixel
        // of (128, 128, 128) spreads 0 and gives "".
        return if (channels.max() - channels.min() < 60) "" else listOf("red", "green", "blue")[channels.indexOf(channels.max())]
    }

    /** What a grid of the picker shows: the camera tile, the colours of the pictures and the pick numbers. */
    private fun grid(activity: Activity, size: Int): List<String> {
        val tiles = rows(activity, R.id.contentRV, size)
        // Pictures load after the tiles appear, so this waits until every tile is either the
        // camera tile or shows a colour.
        waitUntil { tiles.all { it.findViewById<View>(R.id.cameraIV).visibility == View.VISIBLE || it.shows() != "" } }
        // A picture tile reads as its colour, then "视频" when its video mark shows, then its pick
        // number, with blanks dropped. Examples are "green 2", "green 视频" and "red".
        return tiles.map { tile ->
            if (tile.findViewById<View>(R.id.cameraIV).visibility == View.VISIBLE) "拍照"
            else listOf(tile.shows(), if (tile.findViewById<View>(R.id.videoIV).visibility == View.VISIBLE) "视频" else "",
                tile.findViewById<TextView>(R.id.selectTV).text).filter { it.isNotEmpty() }.joinToString(" ")
        }
    }

    /** The folder list (after its leading space) by the names it shows. */
    private fun folders(activity: Activity, size: Int) =
        rows(activity, R.id.folderRV, size + 1).drop(1).associateBy { it.findViewById<TextView>(R.id.nameTV).text.toString() }

    /**
     * Takes the rows at the list's current item count and clicks the picture of the tile at
     * position, counting the camera tile as 0.
     */
    private fun tap(activity: Activity, position: Int) =
        rows(activity, R.id.contentRV, activity.findViewById<RecyclerView>(R.id.contentRV).adapter!!.itemCount)[position]
            .findViewById<View>(R.id.contentIV).performClick()

    /** Waits while time passes on the device (delays and animations run). */
    private fun later(condition: () -> Boolean) = waitUntil { looper.idleFor(Duration.ofMillis(100)); condition() }

    /** The page at the middle of a pager. */
    private fun page(pager: ViewPager) = (0 until pager.childCount).map { pager.getChildAt(it) }
        .singleOrNull { pager.scrollX + pager.width / 2 in it.left until it.right }

    /** Presses [from] long, moves it by [dx] and lets go, as a finger does. */
    private fun View.drag(from: View, dx: Float) {
        // Each event is placed at the vertical centre of from, timed now, in this view's
        // coordinates.
        fun touch(action: Int, x: Float) {
            val now = SystemClock.uptimeMillis()
            dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, from.top + from.height / 2f, 0))
        }
        var x = from.left + from.width / 2f
        touch(MotionEvent.ACTION_DOWN, x)
        // Holding for one second makes the press a long one before it moves.
        looper.idleFor(Duration.ofSeconds(1))
        // Makes ten moves of dx / 10 each, with 50 ms between them, so the view sees a gradual
        // drag.
        repeat(10) { x += dx / 10; touch(MotionEvent.ACTION_MOVE, x); looper.idleFor(Duration.ofMillis(50)) }
        touch(MotionEvent.ACTION_UP, x)
        // A further second lets the drop and its animation finish.
        looper.idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun thePickerListsTheStoresPhotosByFolderAndAnswersWithThoseTapped() {
        val red = put("DCIM/Camera/", "a.jpg", Color.RED)
        val green = put("DCIM/Camera/", "b.jpg", Color.GREEN)
        put("Pictures/Screenshots/", "c.jpg", Color.BLUE)
        put("Movies/", "d.mp4")
        // With count 9 and no video, the grid shows the camera tile and the three photos. Movies
        // is listed with 0 because its clip is not a picture.
        val picker = picker(9).get()

        val all = grid(picker, 4)
        // Only the camera tile's place is fixed, so the photos are compared sorted.
        assertEquals(listOf("拍照", "blue", "green", "red"), all.take(1) + all.drop(1).sorted())
        picker.click(R.id.titleTV)
        val folders = folders(picker, 4)
        assertEquals("全部(3)", folders.keys.first())
        assertEquals(setOf("全部(3)", "Camera(2)", "Screenshots(1)", "Movies(0)"), folders.keys)

        folders.getValue("Camera(2)").performClick()
        assertEquals("Camera", picker.findViewById<TextView>(R.id.titleTV).text)
        val camera = grid(picker, 2)
        assertEquals(listOf("green", "red"), camera.sorted())
        // Tile 1 is tapped first and gets 1, then tile 0 gets 2; the numbers follow the order of
        // the taps.
        tap(picker, 1)
        tap(picker, 0)
        assertEquals(listOf("${camera[0]} 2", "${camera[1]} 1"), grid(picker, 2))
        assertEquals("2", picker.findViewById<TextView>(R.id.continueCountTV).text)

        picker.click(R.id.continueTV)
        assertTrue(picker.isFinishing)
        assertEquals("feed", picks.single().code)
        val colors = mapOf(red to "red", green to "green")
        // The answer lists the paths in the order they were picked, matched to colours through the
        // paths that put returned.
        assertEquals(listOf(camera[1], camera[0]), picks.single().selected.map { colors[it.path] })
    }

    @Test
    fun withARatioThePickedPhotoIsCroppedByUCropAndTheCropIsTheAnswer() {
        // Signs in so that Session.current has the cache directory the crop is checked against.
        signIn()
        val photo = put("DCIM/Camera/", "wide.jpg", Color.GREEN, 80, 40)
        val controller = picker(1, ratio = 1f)
        val picker = controller.get()
        grid(picker, 2)
        tap(picker, 1)

        // With a ratio set, the tap starts uCrop for a result instead of answering, passing the
        // picked file's uri as input.
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Uri.fromFile(File(photo)), request.intent.getParcelableExtra("com.yalantis.ucrop.InputUri"))
        // The picker is stopped while uCrop runs. The crop is made from uCrop's menu, and its
        // result is handed back to the picker.
        controller.leave {
            val crop = open(request.intent).get() as UCropActivity
            val image = crop.findViewById<UCropView>(com.yalantis.ucrop.R.id.ucrop).cropImageView
            waitUntil { image.drawable != null }
            looper.idleFor(Duration.ofSeconds(1))
            shadowOf(crop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop)
            waitUntil { crop.isFinishing }
            shadowOf(picker).receiveResult(request.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        }

        val cropped = File(picks.single().selected.single().path!!)
        assertEquals(File(Session.current!!.io.globleCacheDir), cropped.parentFile)
        val bitmap = BitmapFactory.decodeFile(cropped.path)
        // Ratio 1 gives a square crop of the 80 × 40 green photo.
        assertEquals(bitmap.width, bitmap.height)
        assertEquals("green", colorName(bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)))
    }

    @Test
    fun thePreviewTogglesTheShownPhotoAndHandsBackTheCheckedOnesInTheStripsOrder() {
        put("DCIM/Camera/", "a.jpg", Color.RED)
        put("DCIM/Camera/", "b.jpg", Color.GREEN)
        put("DCIM/Camera/", "c.jpg", Color.BLUE)
        val controller = picker(9)
        val picker = controller.get()
        val all = grid(picker, 4).drop(1)
        (1..3).forEach { tap(picker, it) }
        // All three photos are picked in grid order before the preview opens.
        picker.click(R.id.previewTV)

        controller.leave {
            val preview = open(shadowOf(picker).nextStartedActivity).get()
            val pager = preview.requireViewById<ViewPager>(R.id.viewPager)
            val check = preview.findViewById<View>(R.id.rightIV)
            // The preview opens on the first picked photo, shown as checked.
            waitUntil { page(pager)?.shows() == all[0] }
            assertTrue(check.isSelected)
            rows(preview, R.id.selectedRecyclerView, 3)[1].findViewById<View>(R.id.image).performClick()
            waitUntil { page(pager)?.shows() == all[1] }
            assertTrue(check.isSelected)
            // Unchecking the shown photo drops the count to 2, while its thumbnail stays in the
            // strip of three.
            preview.click(R.id.rightIV)
            assertFalse(check.isSelected)
            assertEquals("2", preview.findViewById<TextView>(R.id.continueCountTV).text)
            rows(preview, R.id.selectedRecyclerView, 3)[0].findViewById<View>(R.id.image).performClick()
            waitUntil { page(pager)?.shows() == all[0] }
            assertTrue(check.isSelected)

            val shown = rows(preview, R.id.selectedRecyclerView, 3)
            // Drags the third thumbnail to 4 px left of the first one's place, which moves it to
            // the front of the strip. The pager follows to that photo.
            preview.findViewById<RecyclerView>(R.id.selectedRecyclerView).drag(shown[2], shown[0].left - shown[2].left - 4f)
            waitUntil { page(pager)?.shows() == all[2] }
            preview.click(R.id.continueTV)
            assertTrue(preview.isFinishing)
        }

        // Continuing in the preview finishes the picker as well.
        assertTrue(picker.isFinishing)
        // Colours are read from pixel (0, 0) of each file, since each picture is a single colour.
        val colors = picks.single().selected.map { colorName(BitmapFactory.decodeFile(it.path).getPixel(0, 0)) }
        // The answer keeps the strip's order, all[2] then all[0], and leaves out the unchecked
        // all[1].
        assertEquals(listOf(all[2], all[0]), colors)
    }

    @Test
    fun backFromThePreviewKeepsTheSelectionAndItsLaterChangesOutlastALeave() {
        put("DCIM/Camera/", "a.jpg", Color.RED)
        put("DCIM/Camera/", "b.jpg", Color.GREEN)
        val controller = picker(9)
        val picker = controller.get()
        val all = grid(picker, 3).drop(1)
        // Tile 2 gets pick 1 and tile 1 gets pick 2.
        tap(picker, 2)
        tap(picker, 1)
        picker.click(R.id.previewTV)

        // Returns from the preview with back, without making any changes.
        controller.leave { open(shadowOf(picker).nextStartedActivity).get().onBackPressed() }

        assertEquals(listOf("拍照", "${all[0]} 2", "${all[1]} 1"), grid(picker, 3))
        assertEquals("2", picker.findViewById<TextView>(R.id.continueCountTV).text)
        // Unpicking all[0] leaves all[1] as the only pick. The empty leave that follows shows the
        // change survives the rescan.
        tap(picker, 1)
        controller.leave {}
        assertEquals(listOf("拍照", all[0], "${all[1]} 1"), grid(picker, 3))
    }

    @Test
    fun theCameraTileTakesAPhotoIntoTheAppsImageFolderAndPicksIt() {
        // Signs in so the session's image folder exists for locating the camera's file.
        signIn()
        put("DCIM/Camera/", "old.jpg", Color.RED)
        val controller = picker(9)
        val picker = controller.get()
        // The camera tile comes first, ahead of the one photo.
        rows(picker, R.id.contentRV, 2)[0].findViewById<View>(R.id.cameraIV).performClick()

        val capture = shadowOf(picker).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The write grant lets the camera app write through the output uri.
        assertTrue(capture.intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("galretor.app", output.authority)
        // Works out the file the picker expects: the uri's last segment inside the session's image
        // folder.
        val photo = File(Session.current!!.io.globleImageDir, output.lastPathSegment!!)
        controller.leave {
            // The camera app writes through the uri it was given; the system indexes the new file.
            resolver.openOutputStream(output)!!.use { picture(Color.BLUE, 64, 48).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            media.index(photo)
            // Answers with RESULT_OK and no data, as a camera that wrote to the given output does.
            shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null)
        }

        // The new blue photo comes first in the grid and is already picked as 1.
        assertEquals(listOf("拍照", "blue 1", "red"), grid(picker, 3))
        picker.click(R.id.continueTV)
        assertEquals(listOf(photo.path), picks.single().selected.map { it.path })
    }

    @Test
    fun theProductsImagesOpenFullScreenAndTheShownOneIsSavedToTheGallery() {
        val main = startApp()
        Router.navigate(main, "/pages/product-detail/product-detail?id=t1")
        val detail = next(main)
        // The banner opens with the product's clip; its images follow it.
        val banner = detail.findViewById<Banner<*, *>>(R.id.banner)
        waitUntil { banner.realCount == 3 }
        // Moves past the clip to the first image, without a scroll animation.
        banner.setCurrentItem(banner.currentItem + 1, false)
        // Waits until that page is bound before clicking it.
        waitUntil { (banner.viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(banner.viewPager2.currentItem) != null }
        (banner.viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(banner.viewPager2.currentItem)!!.itemView.performClick()
        val preview = next(detail)
        val pager = preview.requireViewById<ViewPager>(R.id.contentVP)
        val indicator = preview.findViewById<TextView>(R.id.indicatorTV)
        assertEquals("1 / 2", indicator.text)
        // The preview's first page is red, and the check lets time pass so the page can draw.
        later { page(pager)?.shows() == "red" }

        // A leftward drag across 80% of the pager's width turns to the next page.
        pager.drag(page(pager)!!, -0.8f * pager.width)
        assertEquals("2 / 2", indicator.text)
        later { page(pager)?.shows() == "blue" }
        preview.click(R.id.saveTV)
        later { lastToast() == "图片已保存到相册" }

        // The saved copy is found by a display name starting with snapshot_ and is decoded from
        // its path.
        val saved = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaColumns.DATA), "${MediaColumns.DISPLAY_NAME} like 'snapshot_%'", null, null)!!
            .use { it.moveToFirst(); BitmapFactory.decodeFile(it.getString(0)) }
        assertEquals("blue", colorName(saved.getPixel(saved.width / 2, saved.height / 2)))
    }

    @Test
    fun theContentPreviewTurnsFromANarrowPhotoToTheNext() {
        // Both photos are taller than they are wide, at 80 × 160.
        val photos = listOf(put("DCIM/Camera/", "a.jpg", Color.RED, 80, 160), put("DCIM/Camera/", "b.jpg", Color.BLUE, 80, 160))
        // The preview takes the paths as a JSON list under KEY_IMAGES.
        val preview = launch<ContentImagePreviewActivity>(ContentImagePreviewActivity.KEY_IMAGES to Core.gson.toJson(photos))
        val pager = preview.requireViewById<ViewPager>(R.id.contentVP)
        later { page(pager)?.shows() == "red" }
        pager.drag(page(pager)!!, -0.8f * pager.width)
        later { page(pager)?.shows() == "blue" }
    }

    @Test
    fun aPickBeyondTheCountIsRefused() {
        put("DCIM/Camera/", "a.jpg", Color.RED)
        put("DCIM/Camera/", "b.jpg", Color.GREEN)
        put("DCIM/Camera/", "c.jpg", Color.BLUE)
        // Sets a count of 2 with three photos in the store.
        val picker = picker(2).get()
        grid(picker, 4)
        (1..3).forEach { tap(picker, it) }
        assertEquals("最多选择2张", lastToast())
        // substringAfter(' ', "") keeps the pick number or gives "" when there is none: "red 1" →
        // "1", "blue" → "".
        assertEquals(listOf("1", "2", ""), grid(picker, 4).drop(1).map { it.substringAfter(' ', "") })
    }

    @Test
    fun withVideoTheClipsAreListedAndAClipIsPickedOnlyAlone() {
        put("DCIM/Camera/", "a.jpg", Color.RED)
        val clip = put("Movies/", "clip.mp4", Color.GREEN)
        // With the video extra, the clip is listed with its mark and counted in its folder.
        val picker = picker(9, video = true).get()
        val all = grid(picker, 3)
        assertEquals(listOf("拍照", "green 视频", "red"), all.take(1) + all.drop(1).sorted())
        picker.click(R.id.titleTV)
        assertEquals(setOf("全部(2)", "Camera(1)", "Movies(1)"), folders(picker, 3).keys)
        picker.click(R.id.rightTV)
        // Finds positions in the unsorted grid, because tap() needs them.
        val photo = all.indexOf("red")
        val video = all.indexOfFirst { it.endsWith("视频") }

        tap(picker, photo)
        tap(picker, video)
        // A photo is already picked when the clip is tapped, so the clip is refused.
        assertEquals("不可同时选择视频与照片", lastToast())
        // Tapping the photo again unpicks it; the clip, tapped alone, then becomes the whole
        // answer.
        tap(picker, photo)
        tap(picker, video)
        assertEquals(listOf(clip), picks.single().selected.map { it.path })
    }
}
