// skeleton
package asia.systemx.team

import android.widget.LinearLayout

object Today {
  fun render(a: MainActivity, body: LinearLayout) = Unit
}
