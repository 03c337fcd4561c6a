package asia.systemx.core.ui

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Icon [name] in [color]. The icon art is not part of the app: every name shows the same plain
 * mark, a filled rounded square inset by [strokeDp] in the bounds.
 */
class IconDrawable(val name: String, color: Int, private val strokeDp: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val box = RectF()

    override fun draw(canvas: Canvas) {
        // This converts dp with the system display density: strokeDp 2 at density 3 → 6 px on each
        // side.
        val inset = strokeDp * Resources.getSystem().displayMetrics.density
        box.set(bounds); box.inset(inset, inset)
        // The corner radius is a quarter of the shorter side: a 48×48 box → 12.
        val r = minOf(box.width(), box.height()) / 4
        canvas.drawRoundRect(box, r, r, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
