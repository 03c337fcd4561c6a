// skeleton
package asia.systemx.team

import android.widget.LinearLayout

object Calls {
  var pendingOutcome: Any? = null
  fun render(a: MainActivity, body: LinearLayout) = Unit
  fun showOutcome(a: MainActivity) = Unit
}
