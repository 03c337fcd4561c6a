package asia.systemx.core.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Screen size classes and edge-to-edge: system bars drawn over the app, insets given as padding. */
object Edge {
    /** Width classes: below 600dp, 600–839dp, 840dp and wider. */
    enum class Width { COMPACT, MEDIUM, EXPANDED }

    /** A tablet: the smallest side is at least 600dp. */
    fun tablet(ctx: Context) = ctx.resources.configuration.smallestScreenWidthDp >= 600

    fun width(ctx: Context): Width {
        // This is the width in the current orientation, so a phone turned sideways can be MEDIUM.
        val w = ctx.resources.configuration.screenWidthDp
        return when {
            w < 600 -> Width.COMPACT
            w < 840 -> Width.MEDIUM
            else -> Width.EXPANDED
        }
    }

    /** Status and navigation bar icons light on a dark theme, dark on a light one. */
    fun bars(window: Window, root: View, dark: Boolean) {
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }

    /**
     * Gives the system bars' room as padding: the status bar above [top] (or above the whole
     * [root] when there is no top view), the navigation bar below [bottom]. Without a bottom view
     * the [scroll] area takes it, and the keyboard's height too, so its end can be scrolled into
     * view. Each view keeps its own padding and the insets are added to it.
     */
    fun frame(root: View, top: View?, bottom: View?, scroll: View) {
        val topView = top ?: root
        // The original paddings are read once, outside the listener, so repeated insets are added
        // to them instead of piling up.
        val topPad = topView.paddingTop
        val bottomPad = bottom?.paddingBottom ?: 0
        val scrollPad = scroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // Root takes only the side insets. Top and bottom go to the given views.
            root.setPadding(bars.left, root.paddingTop, bars.right, root.paddingBottom)
            // With no top view, topView is root and the status bar room goes on root.
            topView.setPadding(topView.paddingLeft, topPad + bars.top, topView.paddingRight, topView.paddingBottom)
            // For example, keyboard 800, nav bar 48 and bottom view 120 give the scroll area 632
            // extra. With the keyboard closed, ime is 0 and nothing is added. bottom.height is 0
            // until it has been laid out.
            if (bottom != null) {
                bottom.setPadding(bottom.paddingLeft, bottom.paddingTop, bottom.paddingRight, bottomPad + bars.bottom)
                // The keyboard covers the nav bar; the scroll area takes what it covers beyond it.
                scroll.setPadding(scroll.paddingLeft, scroll.paddingTop, scroll.paddingRight,
                    scrollPad + maxOf(0, ime - bars.bottom - bottom.height))
            } else {
                // The keyboard inset already covers the nav bar area, so the larger of the two is
                // used, not the sum: 48 and 300 → 300.
                scroll.setPadding(scroll.paddingLeft, scroll.paddingTop, scroll.paddingRight,
                    scrollPad + maxOf(bars.bottom, ime))
            }
            // The insets are passed on unconsumed, so children still see them.
            insets
        }
        // This makes the listener run even when insets were already dispatched before it was set.
        ViewCompat.requestApplyInsets(root)
    }

    /** Kiosk: status and navigation bars hidden; a swipe shows them for a moment only. */
    fun immersive(window: Window, root: View) {
        // Content is drawn behind the bars, so hiding them does not resize the layout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, root).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * A bottom sheet's window reaches under the navigation bar; [box] gets the bar's height (or
     * the keyboard's, when it is open) as extra bottom padding, so its end stays above both.
     */
    fun sheet(dialog: Dialog, box: View) {
        // Without a window (dialog not yet created) nothing is set up.
        val window = dialog.window ?: return
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The original padding is read once, so each new inset replaces the last one instead of
        // adding to it.
        val pad = box.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(box) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.navigationBars()
                or WindowInsetsCompat.Type.ime()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, pad + b)
            insets
        }
    }
}
