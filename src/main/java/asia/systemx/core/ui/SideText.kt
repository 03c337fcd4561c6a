package asia.systemx.core.ui

import android.content.Context
import android.view.View
import android.widget.TextView

/**
 * TextView có chiều rộng tối đa = phần [share] của chiều rộng được cha cho phép.
 * Vị trí/rộng được QUYẾT ĐỊNH khi đo (onMeasure), không phải lúc bind.
 */
class SideText(context: Context, private val share: Float) : TextView(context) {
    /**
     * The cap is applied at measure time, so it follows the width the parent offers on each pass.
     * It never uses a width fixed when the view was bound.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = View.MeasureSpec.getMode(widthMeasureSpec)
        // Under UNSPECIFIED the parent offers no real size, so scaling it would be meaningless and
        // the spec is passed through unchanged. EXACTLY is also turned into AT_MOST, so the text
        // may come out narrower than the parent asked.
        val w = if (mode != View.MeasureSpec.UNSPECIFIED) {
            // For example, a 400px spec with share 0.6 becomes AT_MOST 240. The toInt() call
            // truncates toward zero.
            View.MeasureSpec.makeMeasureSpec(
                (View.MeasureSpec.getSize(widthMeasureSpec) * share).toInt(), View.MeasureSpec.AT_MOST)
        } else widthMeasureSpec
        // The adjusted width spec goes to TextView, while height is passed through untouched.
        super.onMeasure(w, heightMeasureSpec)
    }
}
