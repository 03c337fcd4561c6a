/*
 * Flow layout: measuring and layout walk the visible children with the same wrap rule, so each
 * child lands where measuring counted it, and the measured width is the widest row.
 */
package asia.systemx.core.ui

import android.content.Context
import android.view.ViewGroup

/** Lays children left to right and wraps them into rows, [gapPx] between items and rows. */
class FlowLayout(ctx: Context, private val gapPx: Int) : ViewGroup(ctx) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        val room = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0; var widest = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            measureChild(c, widthMeasureSpec, heightMeasureSpec)
            // A row always takes its first child, even one wider than room; with unbounded width
            // everything stays on one row.
            if (x > 0 && !unbounded && x + c.measuredWidth > room) { x = 0; y += rowH + gapPx; rowH = 0 }
            x += c.measuredWidth
            widest = maxOf(widest, x)
            // The gap is added after widest is taken, so a row's trailing gap never widens the
            // view.
            x += gapPx
            rowH = maxOf(rowH, c.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowH + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val room = r - l - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            // Same test as in measuring, minus the unbounded case; here room is the laid-out
            // width.
            if (x > 0 && x + c.measuredWidth > room) { x = 0; y += rowH + gapPx; rowH = 0 }
            c.layout(paddingLeft + x, paddingTop + y,
                paddingLeft + x + c.measuredWidth, paddingTop + y + c.measuredHeight)
            x += c.measuredWidth + gapPx
            rowH = maxOf(rowH, c.measuredHeight)
        }
    }
}
