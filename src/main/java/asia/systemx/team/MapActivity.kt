// skeleton
package asia.systemx.team

import androidx.activity.ComponentActivity

class MapActivity : ComponentActivity() {
  companion object {
    fun open(a: MainActivity) = Unit
  }
}
