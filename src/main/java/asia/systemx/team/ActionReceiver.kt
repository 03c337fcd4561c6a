/*
 * Runs notification actions without opening the app. It reads the action kind, the notification id
 * and the reference JSON that intent() puts into the extras, and copies that reference into a
 * payload with notification_id added. Replies get the typed RemoteInput text, and approvals of
 * task_review items get a review flag. The payload goes to Repo.act, and then the notification is
 * cancelled.
 */
package asia.systemx.team

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import org.json.JSONObject

/** Действия прямо из уведомления — без открытия приложения: ответ
 *  вводится тут же (RemoteInput), остальное — кнопками; после отправки
 *  уведомление снимается. */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast without "kind" does nothing, and the notification stays.
        val kind = intent.getStringExtra("kind") ?: return
        val nid = intent.getIntExtra("nid", 0)
        val ref = JSONObject(intent.getStringExtra("ref") ?: "{}")
        // The reference is re-parsed into a separate object, so later puts change only the
        // payload.
        val payload = JSONObject(ref.toString()).put("notification_id", nid)
        if (kind == "reply") {
            val body = RemoteInput.getResultsFromIntent(intent)
                ?.getCharSequence(KEY_TEXT)?.toString().orEmpty()
            // A blank reply is dropped before Repo is called, so the notification remains visible.
            if (body.isBlank()) return
            payload.put("text", body)
        }
        // Одобрение ревизии из уведомления помечается отдельно
        if (intent.getStringExtra("type") == "task_review" && kind == "approve") {
            payload.put("review", true)
        }
        val repo = Repo.get(ctx)
        repo.act(kind, payload)
        // A missing "nid" extra defaults to 0, so notification 0 is the one cancelled.
        ctx.getSystemService(NotificationManager::class.java).cancel(nid)
    }

    companion object {
        const val KEY_TEXT = "text"

        /**
         * The item's "kind" travels as the "type" extra that onReceive checks for task_review.
         * getInt throws if the item has no "id".
         */
        fun intent(ctx: Context, kind: String, item: JSONObject, ref: JSONObject) =
            Intent(ctx, ActionReceiver::class.java)
                .putExtra("kind", kind)
                .putExtra("nid", item.getInt("id"))
                .putExtra("ref", ref.toString())
                .putExtra("type", item.optString("kind"))
    }
}
