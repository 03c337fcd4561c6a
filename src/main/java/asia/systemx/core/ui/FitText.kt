package asia.systemx.core.ui

import android.content.Context
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView

/**
 * One-line text that shrinks from the size the caller set until it fits its width, never below
 * [minPx] (then it is cut with an ellipsis).
 */
class FitText(ctx: Context, private val minPx: Float) : TextView(ctx) {
    /**
     * Until a caller sets a size, the start size is the default text size.
     */
    private var wanted = textSize
    private var fitting = false

    init {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    /** A size set by the caller is the one to start from; sizes set while fitting are not. */
    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        // Without the fitting flag, the shrink in onMeasure would overwrite wanted, and the text
        // could never grow back when the width widens.
        if (!fitting) wanted = textSize
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) {
        super.onTextChanged(text, start, before, after)
        // New text may need a different size, so measuring runs again.
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val room = MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft - compoundPaddingRight
        // With no width limit or no room, the last size is kept.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && room > 0) {
            // This measures at wanted, not the current size, so a wider room can restore it.
            val measure = TextPaint(paint).apply { textSize = wanted }.measureText(text.toString())
            // Text width grows with the size, so the size is scaled by the share that fits.
            val size = if (measure <= room) wanted else maxOf(minPx, wanted * room / measure)
            fitting = true
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
            fitting = false
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
