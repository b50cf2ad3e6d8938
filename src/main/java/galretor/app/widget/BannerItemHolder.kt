package galretor.app.widget

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * A page of the product banner: its cover (coverIV) and video player (videoPlayer).
 */
class BannerItemHolder(view: View) : RecyclerView.ViewHolder(view)
