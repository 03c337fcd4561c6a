// skeleton
package asia.systemx.team

import android.widget.LinearLayout
import asia.systemx.core.ui.Ui

class QueueScreen(activity: StandActivity, ui: Ui, redraw: () -> Unit) : RoleScreen(activity, ui, redraw) {
  override val key = "queue"
  override val path = "/team/device/queue"
  override fun render(body: LinearLayout) = Unit
}
