/*
 * Builds Android View trees for app screens from one Ui instance that holds a Context, a Palette
 * and a TextSize, and keeps no other state. Low-level helpers (dp conversion, rounded shapes,
 * ripple press backgrounds, tone color pairs and scaled text) are combined by the component
 * builders: rows, tiles, chips, badges, buttons, inputs and progress steps. These are placed into
 * column, card and content containers. scaffold stacks a banner, top bar, scrolling body and nav
 * bar into one root, and sheet builds a bottom-anchored Dialog. Each call returns new views, text
 * sizes are multiplied by size.scale, and every dp value goes through the current display density.
 */
package asia.systemx.core.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.ColorUtils

/**
 * View-based shared layout + components. Theme-policy-free: colors come
 * from [pal]. Reads like composition (column{…}), no Compose.
 */
class Ui(val ctx: Context, val pal: Palette, val size: TextSize = TextSize.S) {
    /**
     * Multiplies by density and truncates toward zero, so 10 dp at density 2.625 gives 26.25,
     * stored as 26 px.
     */
    fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    fun dpf(v: Float) = v * ctx.resources.displayMetrics.density

    // ---- primitives ----
    fun shape(fill: Int, radius: Int, stroke: Int? = null, strokeDp: Int = 1) =
        GradientDrawable().apply {
            // The radius is capped at 200 dp before conversion, so callers passing 999 for pill
            // shapes get a 200 dp corner radius.
            setColor(fill); cornerRadius = dpf(radius.coerceAtMost(200).toFloat())
            // A stroke is drawn only when a stroke color is given, and its width is strokeDp
            // converted to px.
            if (stroke != null) setStroke(dp(strokeDp), stroke)
        }

    /** Pressable surface with a ripple clipped to [radius]. */
    fun press(view: View, fill: Int, radius: Int, stroke: Int? = null) {
        // The ripple uses the palette text color at alpha 34 of 255, roughly 13% opacity.
        val ripple = ColorStateList.valueOf(ColorUtils.setAlphaComponent(pal.text, 34))
        // The mask layer has the same radius as the content shape, so the ripple is clipped to the
        // rounded outline and not to the full view bounds.
        view.background = RippleDrawable(ripple, shape(fill, radius, stroke), shape(Color.BLACK, radius))
        // Clickable and focusable let the view receive the pressed and focused states that drive
        // the ripple.
        view.isClickable = true; view.isFocusable = true
    }

    /**
     * Soft tones put the accent color at alpha 36 or 31 of 255 behind the full-strength accent, so
     * WARN gives a warn tint at about 14% opacity with warn-colored foreground.
     */
    fun tone(t: Tone): Pair<Int, Int> = when (t) {          // bg, fg
        Tone.OK -> pal.primarySoft to pal.primaryInk
        Tone.WARN -> ColorUtils.setAlphaComponent(pal.warn, 36) to pal.warn
        Tone.DOWN -> ColorUtils.setAlphaComponent(pal.down, 31) to pal.down
        Tone.INFO -> ColorUtils.setAlphaComponent(pal.info, 31) to pal.info
        Tone.NEUTRAL -> pal.surface2 to pal.muted
    }

    /**
     * title takes precedence over bold: a title uses the black family in normal style, and bold
     * alone uses the medium family with BOLD style.
     */
    fun text(value: CharSequence, sp: Float = 13.5f, bold: Boolean = false,
             color: Int = pal.text, title: Boolean = false): TextView = TextView(ctx).apply {
        // The sp value is scaled by the text-size setting, so the default 13.5 at scale 1.2
        // becomes 16.2 sp.
        text = value; textSize = sp * size.scale
        typeface = Typeface.create(if (title) "sans-serif-black" else if (bold) "sans-serif-medium" else "sans-serif",
            if (bold && !title) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(color); setLineSpacing(0f, 1.3f)
    }

    /** True when trailing row text should go below the title instead of beside it. */
    fun stacked(): Boolean {
        val configuration: Configuration = ctx.resources.configuration
        // The system font scale and the app text size compound: 1.3 × 1.15 = 1.495 stays beside
        // the title, while 1.3 × 1.2 = 1.56 stacks. Any width under 340 dp also stacks.
        return configuration.fontScale * size.scale >= 1.5f || configuration.screenWidthDp < 340
    }

    /** Bounded text that may wrap and then truncate instead of growing forever. */
    fun clamp(view: TextView, lines: Int) = view.apply {
        // Returns the same view, so it can wrap a text(...) call inline.
        maxLines = lines
        ellipsize = TextUtils.TruncateAt.END
    }

    /** Single-line, end-aligned trailing text taking at most [share] of the row. */
    fun side(value: CharSequence, sp: Float = 12f, color: Int = pal.faint, share: Float = 0.42f): SideText =
        SideText(ctx, share).apply {
            text = value; textSize = sp * size.scale
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setTextColor(color)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.END
            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
        }

    /**
     * Icons don't follow the text-size setting. Icons without a description
     * are hidden from accessibility.
     */
    fun icon(name: String, sizeDp: Int = 18, color: Int = pal.text, desc: String? = null) =
        ImageView(ctx).apply {
            setImageDrawable(IconDrawable(name, color, 1.9f))
            // Sizes are in dp and stay the same at every text size. The LinearLayout params are
            // replaced when a caller passes FrameLayout params to addView.
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
            contentDescription = desc
            importantForAccessibility = if (desc == null) View.IMPORTANT_FOR_ACCESSIBILITY_NO
            else View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }

    fun column(padH: Int = 0, padV: Int = 0) = LinearLayout(ctx).apply {
        // Horizontal padding is applied to both sides and vertical padding to top and bottom.
        orientation = LinearLayout.VERTICAL; setPadding(dp(padH), dp(padV), dp(padH), dp(padV))
    }

    fun row(gap: Int = 10) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // Dividers appear only between children, so row(12) with three children gets two 12 dp
        // gaps and no space at either end.
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = Gap(dp(gap))   // spacing between children
    }

    /**
     * Pass w = 0 with a weight to share the leftover width. top is in dp and becomes the top
     * margin.
     */
    fun lp(w: Int = MATCH_PARENT, h: Int = WRAP_CONTENT, top: Int = 0, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight).apply { topMargin = dp(top) }

    fun card(gapTop: Int = 10) = column().apply {
        background = shape(pal.surface, pal.radius, pal.border)
        layoutParams = lp(top = gapTop)
        // Children are clipped to the rounded background outline, so content drawn at the edges
        // does not cross the corners.
        clipToOutline = true
    }

    /**
     * The title is uppercased in the default locale and tracked out with letter spacing.
     */
    fun section(title: String) =
        text(title.uppercase(), 11.5f, bold = true, color = pal.muted)
            .also { it.letterSpacing = 0.08f
                    it.setPadding(dp(4), dp(16), dp(4), dp(2)) }

    fun note(value: String) = text(value, 12.5f, color = pal.muted).apply {
        background = shape(pal.surface2, pal.radiusSm, pal.borderStrong)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        layoutParams = lp(top = 10)
    }

    // ---- components ----
    private fun square(icon: String, t: Tone): View {
        val (bg, fg) = tone(t)
        return FrameLayout(ctx).apply {
            // A NEUTRAL square uses the plain surface with a border instead of its tone
            // background, so it reads as an outlined box.
            background = shape(if (t == Tone.NEUTRAL) pal.surface else bg, 10,
                if (t == Tone.NEUTRAL) pal.border else null)
            layoutParams = LinearLayout.LayoutParams(dp(34), dp(34))
            // The 18 dp icon is centered inside the 34 dp square.
            addView(icon(icon, 18, fg), FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER))
        }
    }

    fun prow(icon: String, title: String, sub: String = "", right: String = "",
             t: Tone = Tone.OK, onClick: (() -> Unit)? = null): View = row(12).apply {
        setPadding(dp(14), dp(11), dp(14), dp(11))
        minimumHeight = dp(56)
        addView(square(icon, t))
        addView(column().apply {
            layoutParams = lp(w = 0, weight = 1f)
            // Title and subtitle can each wrap to two lines before ellipsizing, which keeps row
            // heights bounded.
            addView(clamp(text(title, 13.5f, bold = true, color = pal.text), 2))
            if (sub.isNotEmpty()) addView(clamp(text(sub, 12f, color = pal.muted), 2))
            // When stacked() is true the trailing text goes under the subtitle. Otherwise it
            // becomes a single-line side text further down. Both checks read the same
            // configuration, so exactly one branch adds it.
            if (right.isNotEmpty() && stacked()) {
                addView(clamp(text(right, 12f, color = pal.faint), 2))
            }
        })
        if (right.isNotEmpty() && !stacked()) {
            // Side text here is limited to a 0.34 share, narrower than side()'s default 0.42.
            addView(side(right, 12f, color = pal.faint, share = 0.34f))
        }
        if (onClick != null) {
            addView(icon("chev", 16, pal.faint))
            // Radius 0 with a transparent fill makes the ripple cover the whole row rectangle.
            press(this, Color.TRANSPARENT, 0)
            setOnClickListener { onClick() }
            // Empty parts are dropped, so title "Payments", no subtitle and right "Today" read as
            // "Payments, Today". The description is set only for clickable rows.
            contentDescription = listOf(title, sub, right).filter { it.isNotEmpty() }.joinToString(", ")
        }
    }

    fun divided(parent: LinearLayout) {
        parent.apply {
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            // Replaces any existing divider settings on the parent. In a vertical parent the 1 dp
            // drawable height gives hairline separators between children.
            dividerDrawable = GradientDrawable().apply { setColor(pal.border); setSize(1, dp(1)) }
        }
    }

    // ---------------- hero ----------------
    fun hero(icon: String, title: String, sub: String, t: Tone = Tone.OK): View {
        // The whole hero is filled with the tone background, and the icon takes the tone
        // foreground, while the title keeps the default text color.
        val (bg, fg) = tone(t)
        return row(10).apply {
            background = shape(bg, pal.radius)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            layoutParams = lp(top = 10)
            addView(icon(icon, 22, fg))
            addView(column().apply {
                layoutParams = lp(w = 0, weight = 1f)
                addView(clamp(text(title, 16f, bold = true, title = true), 2))
                if (sub.isNotEmpty()) addView(clamp(text(sub, 12f, color = pal.muted), 3))
            })
        }
    }

    // ---------------- tiles ----------------
    fun tiles(items: List<Tile>): View = column().apply {
        layoutParams = lp(top = 10)
        // Items are grouped in pairs, so 5 tiles become rows of 2, 2 and 1. The 10 dp top gap is
        // added from the second row on, because childCount counts the rows already added.
        items.chunked(2).forEach { pair ->
            val top = if (childCount > 0) 10 else 0
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = lp(top = top)
                pair.forEachIndexed { i, tl ->
                    val (bg, fg) = tone(tl.tone)
                    addView(column(12, 12).apply {
                        // WARN tiles are filled with their tone background and have no border.
                        // Every other tone gets the surface fill and a border.
                        background = if (tl.tone == Tone.WARN) shape(bg, pal.radius)
                                     else shape(pal.surface, pal.radius, pal.border)
                        // Zero width with weight 1 gives both tiles in a row equal width. The
                        // second tile gets a 10 dp start margin as the gutter.
                        layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                            if (i == 1) marginStart = dp(10)
                        }
                        minimumHeight = dp(48)
                        addView(row(6).apply {
                            addView(icon(tl.icon, 14, if (tl.tone == Tone.WARN) fg else pal.muted))
                            addView(clamp(text(tl.label, 12f, color = pal.muted), 2)
                                .apply { layoutParams = lp(w = 0, weight = 1f) })
                        })
                        addView(FitText(ctx, dpf(11f)).apply {
                            text = tl.value
                            // Values longer than 10 characters start at 15 sp instead of 21 sp
                            // before FitText receives them.
                            textSize = (if (tl.value.length > 10) 15f else 21f) * size.scale
                            typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
                            setTextColor(pal.text)
                        })
                        if (tl.hint.isNotEmpty()) addView(clamp(text(tl.hint, 11.5f, color = pal.faint), 2))
                        // For clickable tiles, press replaces the background set above with a
                        // ripple over the same fill and the same border choice.
                        tl.onClick?.let { click ->
                            press(this, if (tl.tone == Tone.WARN) bg else pal.surface, pal.radius,
                                if (tl.tone == Tone.WARN) null else pal.border)
                            setOnClickListener { click() }
                            contentDescription = "${tl.label}: ${tl.value}. ${tl.hint}"
                        }
                    })
                }
                // A lone tile in the last row gets an invisible spacer with the same weight and
                // margin, so it keeps half the width and does not stretch across the row.
                if (pair.size == 1) addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f)
                    .apply { marginStart = dp(10) })
            })
        }
    }

    // ---------------- chips ----------------
    fun chip(label: String, on: Boolean, onClick: () -> Unit) =
        text(label, 12.5f, bold = true, color = if (on) pal.onPrimary else pal.text).apply {
            // The 48 dp minimum height keeps chips at a full touch-target size.
            setPadding(dp(14), dp(8), dp(14), dp(8))
            minHeight = dp(48)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            // Selected chips are a primary-filled pill without a border and use onPrimary text.
            // Unselected chips use surface2 with a border.
            press(this, if (on) pal.primary else pal.surface2, 999, if (on) null else pal.border)
            setOnClickListener { onClick() }
            contentDescription = label
            // isSelected exposes the on/off state to accessibility services as well as to
            // state-aware drawables.
            isSelected = on
        }

    /**
     * The gap is converted to px before FlowLayout receives it.
     */
    fun flow(gap: Int = 6) = FlowLayout(ctx, dp(gap)).apply { layoutParams = lp(top = 8) }

    // ---------------- badge ----------------
    fun badge(label: String, t: Tone = Tone.NEUTRAL) = text(label, 11f, bold = true, color = tone(t).second).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        // NEUTRAL badges get a bordered surface2 pill. Other tones are filled with their tone
        // background, and the text always uses the tone foreground.
        background = if (t == Tone.NEUTRAL) shape(pal.surface2, 999, pal.border)
                     else shape(tone(t).first, 999)
        setPadding(dp(8), dp(2), dp(8), dp(2))
    }

    // ---------------- button ----------------
    enum class Kind { PRIMARY, SECONDARY, DANGER, GHOST }

    fun button(label: String, kind: Kind = Kind.PRIMARY, icon: String? = null, onClick: () -> Unit): View {
        // SECONDARY and GHOST share the plain text color. Only PRIMARY and DANGER change it.
        val fg = when (kind) {
            Kind.PRIMARY -> pal.onPrimary
            Kind.DANGER -> pal.down
            else -> pal.text
        }
        return row(8).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(48)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            layoutParams = lp(top = 10)
            if (icon != null) addView(icon(icon, 18, fg))
            addView(text(label, 14f, bold = true, color = fg).apply {
                gravity = Gravity.CENTER
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                // The label wraps to its content with no weight, so the centered row keeps the
                // icon and label together in the middle.
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { weight = 0f }
            })
            when (kind) {
                Kind.PRIMARY -> press(this, pal.primary, pal.buttonRadius)
                Kind.DANGER -> press(this, pal.surface, pal.buttonRadius, pal.down)
                Kind.SECONDARY -> press(this, pal.surface, pal.buttonRadius, pal.borderStrong)
                Kind.GHOST -> press(this, Color.TRANSPARENT, pal.buttonRadius)
            }
            // buttons() measures this description to decide its layout, so it must stay the label
            // text.
            contentDescription = label
            setOnClickListener { onClick() }
        }
    }

    /** Buttons laid out in a [ButtonRow]. With more than two buttons and any label
     *  longer than 7 characters, the first button goes on its own line above the rest. */
    fun buttons(vararg views: View): View = if (views.size > 2 && views.any {
            (it.contentDescription?.length ?: 0) > 7
        }) {
            // With more than two buttons and any description longer than 7 characters, the first
            // button gets its own line and the rest recurse. For example, four buttons including
            // "Save draft" put one alone, then the next three are checked again the same way.
            column().apply {
                layoutParams = lp(top = 10)
                views[0].layoutParams?.let { (it as? LinearLayout.LayoutParams)?.topMargin = 0 }
                // lp() replaces the button's own params, giving it full width and no top margin
                // inside the column.
                addView(views[0], lp())
                addView(buttons(*views.drop(1).toTypedArray()))
            }
        } else row(*views)

    private fun row(vararg views: View): View {
        val row = ButtonRow(ctx, dp(8)); row.layoutParams = lp(top = 10)
        // Each button's 10 dp top margin from button() is cleared, because the ButtonRow itself
        // carries that gap. arrange runs only after every button is added.
        views.forEach { v -> (v.layoutParams as? LinearLayout.LayoutParams)?.topMargin = 0; row.addView(v) }
        row.arrange(animate = false)
        return row
    }

    fun input(hint: String, multi: Boolean = false, phone: Boolean = false) = EditText(ctx).apply {
        this.hint = hint; setHintTextColor(pal.faint)
        setTextColor(pal.text); textSize = 14f * size.scale
        background = shape(pal.surface, pal.radiusSm, pal.borderStrong)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        minHeight = dp(48)   // 48dp touch floor
        // phone is checked first, so it wins when multi is also true. Both text variants
        // capitalize the start of sentences.
        inputType = when {
            phone -> android.text.InputType.TYPE_CLASS_PHONE
            multi -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            else -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        // Multi-line inputs start at three lines tall.
        if (multi) minLines = 3
        layoutParams = lp(top = 8)
        contentDescription = hint          // input identified by hint (no label visible)
    }

    fun error(value: String) = text(value, 12f, color = pal.down)
        .also { it.layoutParams = lp(top = 6) }

    /** Progress: N equal segments, the first [done] filled, PLUS an optional
     *  current step rendered as a faded-primary segment. */
    fun steps(total: Int, done: Int, current: Int = -1): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = lp(top = 10)
        // Filled segments take precedence over the current step. total 4, done 1 and current 1
        // give filled, border, border, border, while current 2 gives filled, border, faded,
        // border. The default -1 matches no segment.
        repeat(total) { i ->
            val c = when {
                i < done -> pal.primary
                // 0x80 is alpha 128 of 255, about half opacity.
                i == current -> ColorUtils.setAlphaComponent(pal.primary, 0x80)
                else -> pal.border
            }
            addView(View(ctx).apply { background = shape(c, 3) },
                LinearLayout.LayoutParams(0, dp(5), 1f).apply { if (i > 0) marginStart = dp(4) })
        }
    }

    /** Offline banner. */
    fun offline(textValue: String) = row(8).apply {
        // Colors are inverted: the text color becomes the background and the surface color becomes
        // the foreground.
        setBackgroundColor(pal.text)
        setPadding(dp(16), dp(8), dp(16), dp(8))
        addView(icon("wifix", 14, pal.surface))
        addView(clamp(text(textValue, 12f, true, pal.surface), 2)
            .apply { layoutParams = lp(w = 0, weight = 1f) })
    }

    /** Trailing pill showing the organisation name. */
    fun orgPill(name: String) = side(name, 11.5f, pal.text, share = 0.40f).apply {
        // The side text is given a bordered pill background, and the padding gives the label room
        // inside the rounded edge.
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        background = shape(pal.surface, 999, pal.borderStrong)
        setPadding(dp(10), dp(4), dp(10), dp(4))
    }

    // ---------------- top bar ----------------
    fun topBar(title: String, back: (() -> Unit)?, org: String?, backLabel: String): View =
        row(10).apply {
            setPadding(dp(12), dp(10), dp(16), dp(8))
            minimumHeight = dp(56)   // top-bar band
            // The back button appears only when a callback is given. It is a 48 dp round target
            // labelled by backLabel.
            back?.let { b ->
                addView(FrameLayout(ctx).apply {
                    press(this, pal.surface, 999, pal.border)
                    layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
                    contentDescription = backLabel
                    setOnClickListener { b() }
                    addView(icon("back", 18, pal.text), FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER))
                })
            }
            // The weighted title takes the width left between the back button and the org pill.
            addView(clamp(text(title, 19f, bold = true, title = true), 2)
                .apply { layoutParams = lp(w = 0, weight = 1f) })
            org?.let { addView(orgPill(it)) }
        }

    // ---------------- bottom nav ----------------
    fun bottomNav(items: List<NavItem>, active: String, onSelect: (String) -> Unit): View =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(pal.surface)
            setPadding(0, dp(6), 0, dp(8))
            items.forEach { navItem ->
                val on = navItem.id == active
                addView(column(0, 0).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    minimumHeight = dp(56)   // 56dp touch target
                    press(this, Color.TRANSPARENT, 12)
                    contentDescription =
                        if (navItem.count > 0) "${navItem.label}, ${navItem.count}" else navItem.label
                    isSelected = on
                    setOnClickListener { onSelect(navItem.id) }
                    addView(FrameLayout(ctx).apply {
                        background = if (on) shape(pal.primarySoft, 999) else null
                        layoutParams = LinearLayout.LayoutParams(dp(46), dp(26))
                            .apply { gravity = Gravity.CENTER_HORIZONTAL }
                        addView(icon(navItem.icon, 18, if (on) pal.primaryInk else pal.muted),
                            FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER))
                        // Counts above 99 show as "99", and a count of zero or less shows no badge
                        // and no count in the description.
                        if (navItem.count > 0) addView(
                            text(if (navItem.count > 99) "99" else navItem.count.toString(),
                                9.5f, bold = true, color = Color.WHITE).apply {
                                // This overrides the scaled size that text() set, so the badge
                                // stays 9.5 dp whatever the font and text-size settings.
                                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.5f)   // fixed size, ignores font scale
                                setLineSpacing(0f, 1f)
                                includeFontPadding = false
                                gravity = Gravity.CENTER
                                background = shape(pal.down, 999)
                                importantForAccessibility =
                                    android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            },
                            FrameLayout.LayoutParams(dp(16), dp(16), Gravity.END or Gravity.TOP))
                    })
                    addView(text(navItem.label, 11f, bold = true, color = if (on) pal.primaryInk else pal.muted).apply {
                        gravity = Gravity.CENTER
                        maxLines = 1   // never stack at big font
                        // Above 1.3x font scale the label is held at its 1.3x size.
                        val s = ctx.resources.configuration.fontScale
                        // With font scale 2.0 and size.scale 1, the size becomes 7.15 sp, which
                        // renders like 11 sp at 1.3×.
                        if (s > 1.3f) textSize = 11f * size.scale * 1.3f / s
                        ellipsize = TextUtils.TruncateAt.END
                    })
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }
        }

    // ---------------- scaffold (top bar + scrolling body + bottom nav) ----------------
    fun scaffold(top: View?, banner: View?, body: View, nav: View?): View {
        // Children are added top to bottom: banner, top bar, scroll area and nav bar.
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(pal.bg)
        }
        // The banner sits above the top bar when both are present.
        banner?.let { root.addView(it, lp()) }
        if (top != null) root.addView(top, lp())
        // isFillViewport lets a short body stretch to the full scroll height.
        val sv = ScrollView(ctx).apply { isFillViewport = true; clipToPadding = false }
        sv.addView(body)
        // Zero height with weight 1 gives the scroll area all the space the bars leave.
        root.addView(sv, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val navBar = nav?.let {
            // Nav bar: tonal surface with a 1dp top border.
            column().apply {
                setBackgroundColor(pal.surface)
                addView(View(ctx).apply { setBackgroundColor(pal.border) },
                    LinearLayout.LayoutParams(MATCH_PARENT, dp(1)))
                addView(it, lp())
            }.also { bar -> root.addView(bar, lp()) }
        }
        // Edge.frame receives the topmost fixed view (the banner if present, else the top bar),
        // the wrapped nav bar and the scroll view.
        Edge.frame(root, top = banner ?: top, bottom = navBar, scroll = sv)
        return root
    }

    /** Two-pane list/detail layout. */
    fun panes(list: View, detail: View): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        // List and detail split the width 42 to 58 around a 1 dp divider.
        addView(list, LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.42f))
        addView(View(ctx).apply { setBackgroundColor(pal.border) }, LinearLayout.LayoutParams(dp(1), MATCH_PARENT))
        addView(detail, LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.58f))
    }

    /** Centered content column honoring a max width. */
    fun content(max: Int = MAX_CONTENT) = column(16, 4).apply {
        val screenWidth = ctx.resources.configuration.screenWidthDp
        // A 1000 dp screen with max 720 exceeds 752, so each side gets (1000 - 720) / 2 = 140 dp.
        // A 400 dp screen keeps 16 dp.
        val horizontal = if (screenWidth > max + 32) (screenWidth - max) / 2 else 16
        // The bottom padding of 24 dp replaces the 4 dp that column(16, 4) set.
        setPadding(dp(horizontal), dp(4), dp(horizontal), dp(24))
    }

    // ---------------- sheet ----------------
    fun sheet(title: String, sub: String = "", build: (LinearLayout, Dialog) -> Unit): Dialog {
        val dlg = Dialog(ctx)
        // The feature has to be requested before setContentView, or the dialog throws.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val box = column(16, 12).apply {
            background = GradientDrawable().apply {
                // Radii come in x/y pairs from top-left clockwise, so only the top two corners are
                // rounded.
                setColor(pal.surface); cornerRadii = floatArrayOf(
                    dpf(24f), dpf(24f), dpf(24f), dpf(24f), 0f, 0f, 0f, 0f)
            }
        }
        // A centered 40 × 4 dp handle bar is drawn above the title.
        box.addView(View(ctx).apply { background = shape(pal.borderStrong, 2) },
            LinearLayout.LayoutParams(dp(40), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(10) })
        box.addView(text(title, 17f, bold = true, title = true))
        if (sub.isNotEmpty()) box.addView(text(sub, 12.5f, color = pal.muted))
        // build runs before the box is wrapped and attached, so callers can add content and keep
        // the Dialog to dismiss it later.
        build(box, dlg)
        // Wrapping in a ScrollView lets content taller than the window scroll.
        val scroll = ScrollView(ctx).apply { addView(box) }
        dlg.setContentView(scroll)
        Edge.sheet(dlg, box)
        // A transparent window background lets the rounded top corners show. The window spans the
        // full width, sits at the bottom and dims what is behind it to 0.42.
        dlg.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setLayout(MATCH_PARENT, WRAP_CONTENT)
            w.setGravity(Gravity.BOTTOM)
            w.setDimAmount(0.42f)
        }
        return dlg
    }

    /**
     * Shown with LENGTH_LONG on the Ui's context.
     */
    fun toast(msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()

    companion object {
        // In dp, compared against screenWidthDp as content()'s default maximum width.
        const val MAX_CONTENT = 720
        const val MAX_PANES = 1200
    }
}
