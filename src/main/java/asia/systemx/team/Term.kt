// skeleton
package asia.systemx.team

import android.content.Context

object Term {
  fun store(ctx: Context): TermStore = TermStore(ctx.applicationContext)
}

object TermKeys {
  fun seal(plain: ByteArray): ByteArray = plain
  fun open(sealed: ByteArray): ByteArray = sealed
  fun checkPin(entered: String, stored: String): Boolean = false
}
