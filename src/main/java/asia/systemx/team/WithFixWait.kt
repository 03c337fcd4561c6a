/*
 * A sheet-content callback that adds nothing to the layout or dialog.
 */
package asia.systemx.team

import android.app.Dialog
import android.widget.LinearLayout

internal object WithFixWait : (LinearLayout, Dialog) -> Unit {
    override fun invoke(layout: LinearLayout, dialog: Dialog) = Unit
}
