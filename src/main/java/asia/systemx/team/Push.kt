package asia.systemx.team

import android.content.Context

/**
 * Push delivery. No push-service client is built into this app, so there is nothing to register
 * and the server's signals come over PollService's long poll.
 */
object Push {
  /**
   * A no-op, because there is no push client to register.
   */
  fun init(ctx: Context) = Unit

  /** PollService runs only when true: always, while no push-service client is present. */
  fun needsSocket(ctx: Context): Boolean = true
}
