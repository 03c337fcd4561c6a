/*
 * Draws nothing and reports a px square, so a LinearLayout divider set to it spaces children by
 * px.
 */
package asia.systemx.core.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Transparent divider [px] wide and high: spacing between a LinearLayout's children. */
class Gap(private val px: Int) : Drawable() {
    override fun getIntrinsicWidth() = px
    override fun getIntrinsicHeight() = px
    override fun draw(canvas: Canvas) {}
    /**
     * Alpha and color filter have no effect, since nothing is drawn.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSPARENT
}
