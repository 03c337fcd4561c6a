/*
 * Turns the team feed into local notifications, or on point devices into order alarms and point
 * jobs. run leaves the main looper first, reports device state, and then branches on the repo's
 * kind. Non-point devices also check for upgrades and preload the today and pulse data. A
 * persisted set of posted item ids keeps items from being posted again across runs, and quiet
 * decides which posts wait. build turns one feed item into a notification with its launch intent
 * and any reply, accept or approve actions.
 */
package asia.systemx.team

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import asia.systemx.core.net.Session
import org.json.JSONObject

/** The pull engine. Fetches the feed, diffs against shown ids, posts local notifications and
 * cancels anything already read. Point devices instead open alarms for new orders. */
object Sync {
    /**
     * Key in Session prefs for the ids already posted, stored as decimal strings.
     */
    private const val SHOWN = "shown_ids"

    fun run(ctx: Context) {
        val repo = Repo.get(ctx)
        if (!repo.loggedIn()) return
        // The loads below do blocking work, so a call on the main looper is handed to repo.async
        // and this call returns at once.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            repo.async { run(ctx) }; return
        }
        DeviceState.report(ctx)
        if (repo.kind() == "point") {
            // A missing feed or orders array returns early, so the point jobs and the widget
            // refresh are skipped on that run.
            val f = repo.load("point_feed", "/team/device/feed") ?: return
            val orders = f.optJSONArray("orders") ?: return
            for (i in 0 until orders.length()) {
                val o = orders.getJSONObject(i)
                // Point orders are not checked against the shown set, so every run opens an alarm
                // again for each order still in state "new".
                if (o.optString("state") == "new") AlarmActivity.open(ctx, o)
            }
            Point.runJobs(ctx)
            TodayWidget.refresh(ctx)
            return
        }
        Upgrade.check(ctx)
        repo.load("today", "/team/device/today")
        // the boss's widget shows the pulse's revenue
        if (repo.role() == "boss") repo.load("pulse", "/team/device/pulse")
        // A null feed or a missing items array returns before the shown set is saved or the widget
        // is refreshed.
        val f = repo.load("feed", "/team/device/feed") ?: return
        val items = f.optJSONArray("items") ?: return
        val sp = Session.prefs(ctx)
        // Copied because the set returned by getStringSet must not be modified in place.
        val shown = sp.getStringSet(SHOWN, emptySet())!!.toMutableSet()
        val nm = ctx.getSystemService(NotificationManager::class.java)

        // cancel anything the server reports as read
        f.optJSONArray("read_ids")?.let { a -> for (i in 0 until a.length()) nm.cancel(a.getInt(i)) }

        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            val id = it.getInt("id")
            // This check comes before the shown test, so a read or done item is cancelled on every
            // run even after it was shown.
            if (it.optBoolean("read") || it.optBoolean("done")) { nm.cancel(id); continue }
            if (shown.contains(id.toString())) continue
            // Skipped items are not added to shown, so an unread item posts on the first run after
            // the quiet window ends.
            if (quiet(ctx) && !it.optBoolean("loud")) continue
            // The notification id is the item id, which lets the read_ids cancel and later cancels
            // target it.
            nm.notify(id, build(ctx, it))
            shown.add(id.toString())
        }
        // Keeps at most 400 ids, the highest (newest) ones, so only the oldest ids drop out.
        sp.edit().putStringSet(SHOWN, shown.sortedBy { it.toLong() }.takeLast(400).toSet()).apply()
        TodayWidget.refresh(ctx)
    }

    /** Silent window — notification posts other than loud ones are skipped; data still syncs. */
    fun quiet(ctx: Context, now: java.util.Calendar = java.util.Calendar.getInstance()): Boolean {
        val sp = Session.prefs(ctx)
        // Quiet hours count as on when the pref has never been set.
        if (!sp.getBoolean("quiet_on", true)) return false
        // Both bounds are minutes after midnight, so the defaults are 1320 (22:00) and 480
        // (08:00).
        val from = sp.getInt("quiet_from", 22 * 60)
        val to = sp.getInt("quiet_to", 8 * 60)
        val m = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
        // With from 1320 and to 480 the window wraps midnight: 23:30 gives m 1410, which is quiet.
        // 07:59 gives 479, which is quiet, and 08:00 gives 480, which is not. If from equals to,
        // the range is empty and it is never quiet.
        return if (from > to) m >= from || m < to else m in from until to
    }

    private fun build(ctx: Context, it: JSONObject): android.app.Notification {
        // Using the item id as the request code gives each item its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras for that id.
        val launch = PendingIntent.getActivity(ctx, it.getInt("id"),
            Intent(ctx, MainActivity::class.java).putExtra("open", "feed").putExtra("item", it.getInt("id")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = NotificationCompat.Builder(ctx, it.optString("channel", "sx_other"))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(it.optString("title"))
            .setContentText(it.optString("body"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(it.optString("body")))
            .setContentIntent(launch).setAutoCancel(true)
        val actions = it.optJSONArray("actions")
        val ref = it.optJSONObject("ref") ?: JSONObject()
        // The loop runs zero times when actions is null, so the !! is only reached with an array.
        // Unknown action names are ignored.
        for (i in 0 until (actions?.length() ?: 0)) when (actions!!.getString(i)) {
            "reply" -> {
                val ri = RemoteInput.Builder(ActionReceiver.KEY_TEXT).setLabel(ctx.getString(R.string.n_reply_hint)).build()
                // Request codes are id*10 plus 1, 2 or 3, so for item 42 these are 421, 422 and
                // 423. This keeps every action broadcast distinct.
                val pi = PendingIntent.getBroadcast(ctx, it.getInt("id") * 10 + 1,
                    ActionReceiver.intent(ctx, "reply", it, ref),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                b.addAction(NotificationCompat.Action.Builder(0, ctx.getString(R.string.a_reply), pi)
                    .addRemoteInput(ri).build())
            }
            "accept" -> b.addAction(0, ctx.getString(R.string.a_accept),
                PendingIntent.getBroadcast(ctx, it.getInt("id") * 10 + 2,
                    ActionReceiver.intent(ctx, "accept", it, ref),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            "approve" -> b.addAction(0, ctx.getString(R.string.a_approve),
                PendingIntent.getBroadcast(ctx, it.getInt("id") * 10 + 3,
                    ActionReceiver.intent(ctx, "approve", it, ref),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        return b.build()
    }
}
