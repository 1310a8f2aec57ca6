/*
 * Toolbar icon of AvatarCropActivity's rotate action: a 24dp counter-clockwise arrow (an open arc
 * with an arrowhead) in a dark stroke.
 */
package com.garderex.userapp.core.platform

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class CounterClockwiseCropIcon(private val density: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1A1A1A.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        strokeCap = Paint.Cap.ROUND
    }

    override fun getIntrinsicWidth(): Int = (24 * density).toInt()

    override fun getIntrinsicHeight(): Int = (24 * density).toInt()

    override fun draw(canvas: Canvas) {
        val unit = bounds.width() / 24f
        val left = bounds.left.toFloat()
        val top = bounds.top.toFloat()
        // The arc runs from the top round the right side to the left; the arrowhead sits at the top end.
        canvas.drawArc(RectF(left + 5 * unit, top + 5 * unit, left + 19 * unit, top + 19 * unit), -90f, 270f, false, paint)
        val head = Path().apply {
            moveTo(left + 15 * unit, top + 2 * unit)
            lineTo(left + 12 * unit, top + 5 * unit)
            lineTo(left + 15 * unit, top + 8 * unit)
        }
        canvas.drawPath(head, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
