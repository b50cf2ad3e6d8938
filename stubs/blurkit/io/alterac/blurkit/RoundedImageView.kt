// Stand-in for BlurKit's RoundedImageView (io.alterac.blurkit), which no registry here serves: an
// ImageView whose corners are cut to cornerRadius (px) by a clip path when it draws.
package io.alterac.blurkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class RoundedImageView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private val path = Path()

    var cornerRadius = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        if (cornerRadius > 0f) {
            path.reset()
            path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
            canvas.save()
            canvas.clipPath(path)
            super.onDraw(canvas)
            canvas.restore()
        } else super.onDraw(canvas)
    }
}
