/*
 * Map button handler: opens the map activity.
 */
package asia.systemx.team

internal class FieldRenderMapOpen(private val a: MainActivity) : () -> Unit {
    override fun invoke() {
        MapActivity.open(a)
    }
}
