// skeleton
package asia.systemx.team

import android.content.Context

object Upgrade {
  fun check(ctx: Context) = Unit
}
