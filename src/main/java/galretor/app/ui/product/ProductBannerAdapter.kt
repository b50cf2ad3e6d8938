/*
 * Binds one banner item. It loads the cover, shows a configured video player for video items and
 * hides the player for images. Tapping a video item hands its URL to an external viewer, typed by
 * MIME from the URL extension. Tapping an image opens the preview of the product's top images,
 * with the position shifted when the product has a video.
 */
package galretor.app.ui.product

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import galretor.app.R
import galretor.app.image.ContentImagePreviewActivity
import galretor.app.model.Image
import galretor.app.widget.BannerItemAdapter
import galretor.app.widget.BannerItemHolder
import galretor.app.widget.VideoCallback
import galretor.app.widget.VideoPlayer
import galretor.core.extensions.gone
import galretor.core.extensions.isNull
import galretor.core.extensions.visible
import io.alterac.blurkit.RoundedImageView
import org.jetbrains.anko.onClick

class ProductBannerAdapter(data: List<Image>, val activity: ProductDetailActivity) : BannerItemAdapter<Image>(data) {
    override fun onBindView(holder: BannerItemHolder, data: Image, position: Int, size: Int) {
        // Uses the video cover when there is one and thumbL otherwise; the same URL also feeds the
        // player thumbnail.
        var url = data.video?.coverUrl ?: data.thumbL
        Glide.with(holder.itemView.findViewById<RoundedImageView>(R.id.coverIV)).load(url).into(holder.itemView.findViewById<RoundedImageView>(R.id.coverIV))
        holder.itemView.onClick {
            if (data.video != null) {
                val video = data.video
                //视频类型
                val type = MimeTypeMap.getFileExtensionFromUrl(video?.videoUrl)
                //再根据视频类型获取对应的MimeType
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(video?.videoUrl), mimeType)
                activity.startActivity(intent)
            } else {
                // With product.video set, the banner position drops by one to index topImages. For
                // example, position 2 opens image 1.
                var offset = if (activity.product.video.isNull()) 0 else -1
                // Missing thumbnails become empty strings so indexes stay aligned, and null
                // topImages gives an empty list.
                ContentImagePreviewActivity.start(activity, activity.product.topImages?.map { it.thumbL ?: "" } ?: listOf(), position + offset)
            }
        }
        if (data.video != null) {
            holder.itemView.findViewById<VideoPlayer>(R.id.videoPlayer).visible()
            val imageView = ImageView(activity)
            // 在6.0或者以后系统遮罩
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Semi-transparent black overlay over the player thumbnail.
                imageView.foreground = ColorDrawable(Color.parseColor("#4C000000"))
            }
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            val player = holder.itemView.findViewById<VideoPlayer>(R.id.videoPlayer)
            // Non-looping playback that goes full screen automatically based on video size.
            GSYVideoOptionBuilder()
                    .setPlayTag("product_detail")
                    .setUrl(data.video?.videoUrl)
                    .setLooping(false)
                    .setVideoAllCallBack(VideoCallback())
                    .setThumbImageView(imageView)
                    .setShowFullAnimation(true)
                    .setAutoFullWithSize(true)
                    .build(player)
            Glide.with(imageView).load(url).into(imageView)

        } else {
            // Image items hide the player so only the cover shows.
            holder.itemView.findViewById<VideoPlayer>(R.id.videoPlayer).gone()
        }
    }
}
