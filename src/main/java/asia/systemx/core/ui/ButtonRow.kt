package asia.systemx.core.ui

import android.content.Context
import android.transition.TransitionManager
import android.view.ViewGroup

/**
 * Buttons side by side in equal shares with [gapPx] between them; when any button's label does
 * not fit its share on one line, they stack, one full-width button a line. The choice is made on
 * every measure, so it follows the width (rotation, font scale).
 */
class ButtonRow(ctx: Context, private val gapPx: Int) : ViewGroup(ctx) {
    private var stacked = false

    /** Lays the buttons out again after a change; [animate] moves them smoothly. */
    fun arrange(animate: Boolean) {
        // The transition must start before requestLayout to capture the old positions. Before the
        // first layout there is nothing to animate from.
        if (animate && isLaidOut) TransitionManager.beginDelayedTransition(this)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val kids = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }
        val n = kids.size
        val free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // An unspecified width gives each label's natural width.
        kids.forEach { it.measure(free, free) }   // each label's width on one line
        val widest = kids.maxOfOrNull { it.measuredWidth } ?: 0
        val gaps = gapPx * maxOf(0, n - 1)
        // With no width limit the room fits every button side by side, so they never stack.
        val room = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) widest * n + gaps
            else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // For example, room 300, gap 8 and 3 buttons give gaps 16 and share (300 − 16) / 3 = 94.
        // The remainder is dropped.
        val share = if (n == 0) 0 else (room - gaps) / n
        // A button exactly share wide still stays in the row.
        stacked = widest > share
        val w = MeasureSpec.makeMeasureSpec(if (stacked) room else share, MeasureSpec.EXACTLY)
        kids.forEach { it.measure(w, free) }
        // Stacked, this is the heights plus the gaps between them: 3 buttons of 48 with gap 8 →
        // 160.
        val height = if (stacked) kids.sumOf { it.measuredHeight } + gaps
            else kids.maxOfOrNull { it.measuredHeight } ?: 0
        // Side by side, every button takes the height of the tallest.
        if (!stacked) kids.forEach {
            // The first pass gave natural heights only, so this second pass forces the common
            // height.
            it.measure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(resolveSize(room + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft; var y = paddingTop
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            c.layout(x, y, x + c.measuredWidth, y + c.measuredHeight)
            // The direction comes from the last measure, so layout must follow a measure.
            if (stacked) y += c.measuredHeight + gapPx else x += c.measuredWidth + gapPx
        }
    }
}
