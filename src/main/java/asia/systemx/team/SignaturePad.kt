// skeleton
package asia.systemx.team

import android.content.Context
import android.view.View

class SignaturePad(ctx: Context, private val inkColor: Int) : View(ctx) {
  fun clear() = Unit
  fun empty(): Boolean = true
  fun png(): ByteArray = ByteArray(0)
}
