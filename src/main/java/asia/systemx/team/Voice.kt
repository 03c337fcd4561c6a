// skeleton
package asia.systemx.team

import android.content.Intent
import android.widget.LinearLayout

object Voice {
  fun render(a: MainActivity, body: LinearLayout) = Unit
  fun onResult(a: MainActivity, resultCode: Int, data: Intent?) = Unit
}
