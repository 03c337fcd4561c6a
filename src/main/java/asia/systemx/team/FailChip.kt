/*
 * Click handler for one failure-reason chip: it stores its key in reason, dims every chip to 0.55
 * alpha, then restores its own chip so only that one looks selected.
 */
package asia.systemx.team

import android.view.View

import kotlin.jvm.internal.Ref

internal class FailChip(private val reason: Ref.ObjectRef<String>, private val k: String, private val chips: List<View>, private val c: Ref.ObjectRef<View?>) : Function0<Unit> {
    override fun invoke() {
        reason.element = k
        for (ch in chips) ch.alpha = 0.55f
        c.element!!.alpha = 1f
    }
}
