// skeleton
package asia.systemx.team

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class TrackService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null
  companion object {
    fun stop(ctx: Context) = Unit
  }
}
