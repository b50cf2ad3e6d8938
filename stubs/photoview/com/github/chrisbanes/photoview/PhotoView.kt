// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: an
// ImageView with only the scale members this app calls. The drawable is fitted to the view, then
// scaled about a focal point, through the image matrix, at once (no gestures, no animation). As in
// the library, a scale outside the minimum and maximum levels is refused.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var levels = floatArrayOf(1f, 1.75f, 3f)
    private var scale = 1f
    private var focusX = 0f
    private var focusY = 0f

    init {
        scaleType = ScaleType.MATRIX
    }

    /** The drawable's bounds as shown, in view coordinates; empty without a drawable. */
    val displayRect: RectF
        get() {
            val d = drawable ?: return RectF()
            return RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()).also { imageMatrix.mapRect(it) }
        }

    val minimumScale: Float
        get() = levels.first()

    fun setScaleLevels(minimumScale: Float, mediumScale: Float, maximumScale: Float) {
        levels = floatArrayOf(minimumScale, mediumScale, maximumScale)
    }

    fun setScale(scale: Float, animate: Boolean) = setScale(scale, width / 2f, height / 2f, animate)

    fun setScale(scale: Float, focalX: Float, focalY: Float, animate: Boolean) {
        require(scale in levels.first()..levels.last()) { "scale $scale lies outside the scale levels" }
        this.scale = scale
        focusX = focalX
        focusY = focalY
        update()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        update()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        update()
    }

    private fun update() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        imageMatrix = Matrix().apply {
            setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
            postScale(scale, scale, focusX, focusY)
        }
    }
}
