/*
 * Optimize button handler; delegates to Field.optimize.
 */
package asia.systemx.team

internal class FieldRenderOptimize(private val a: MainActivity) : () -> Unit {
    override fun invoke() {
        Field.optimize(a)
    }
}
