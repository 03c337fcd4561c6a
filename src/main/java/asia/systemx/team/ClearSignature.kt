/*
 * Callback that wipes whatever is drawn on the given signature pad.
 */
package asia.systemx.team

class ClearSignature(
    private val pad: SignaturePad,
) : () -> Unit {
    override fun invoke() {
        pad.clear()
    }
}
