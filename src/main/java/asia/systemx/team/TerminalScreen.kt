// skeleton
package asia.systemx.team

import android.view.KeyEvent
import android.widget.LinearLayout
import asia.systemx.core.ui.Ui

class TerminalScreen(private val a: StandActivity, private val ui: Ui, private val redraw: () -> Unit) {
  fun start() = Unit
  fun stop() = Unit
  fun render(body: LinearLayout) = Unit
  fun key(event: KeyEvent): Boolean = false
}
