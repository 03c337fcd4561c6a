/*
 * Cash tile tap handler: switches to the cash screen.
 */
package asia.systemx.team

internal class FieldRenderCash(private val a: MainActivity) : () -> Unit {
    override fun invoke() {
        a.go("cash")
    }
}
