package backend

import org.json.JSONArray
import org.json.JSONObject

/** The people's feed: items per user (data/feed.json, key "feed"), the acts on them and the long
 *  poll. An item changed by an act (or added) carries "changed" (epoch seconds), which the wait
 *  compares with the device's `since`. A point device also gets its orders (the point's data, key "point"). */
internal fun Backend.feedRoutes() {
  on("GET", "/team/device/feed") { req, _ ->
    val u = req.user!!
    val items = feedOf(u)
    val out = JSONObject().put("items", items)
      .put("read_ids", JSONArray(items.objs().filter { it.optBoolean("read") || it.optBoolean("done") }.map { it.getInt("id") }))
    model.optJSONObject("point")?.optJSONObject(u.optString("id"))?.let { p ->
      listOf("orders", "ready", "reasons").forEach { k -> out.put(k, p.opt(k) ?: JSONArray()) }
    }
    out
  }
  // Long poll: answered at once (the stand-in serves one request at a time), sync when the feed
  // changed after `since`.
  on("GET", "/team/device/wait") { req, _ ->
    val since = req.query["since"]?.toDoubleOrNull() ?: 0.0
    val last = feedOf(req.user!!).objs().maxOfOrNull { it.optDouble("changed", 0.0) } ?: 0.0
    JSONObject().put("at", System.currentTimeMillis() / 1000.0).put("sync", last > since)
  }
  act("accept") { req, p -> item(req, p).put("read", true).put("done", true).put("actions", JSONArray()); JSONObject() }
  act("reply") { req, p ->
    val text = p.optString("text").trim()
    if (text.isEmpty()) throw Fail(400, "Пустой ответ")
    item(req, p).put("read", true).put("done", true).put("reply", text).put("actions", JSONArray())
    JSONObject()
  }
  act("approve") { req, p ->
    item(req, p).put("read", true).put("done", true).put("approved", true)
      .put("review", p.optBoolean("review")).put("comment", p.optString("comment")).put("actions", JSONArray())
    JSONObject()
  }
  act("return") { req, p ->
    val comment = p.optString("comment").trim()
    if (comment.isEmpty()) throw Fail(400, "Нужен комментарий")
    item(req, p).put("read", true).put("done", true).put("returned", comment).put("actions", JSONArray())
    JSONObject()
  }
  // Signing happens in eGov Mobile: the item is read, and the answer is the link that opens it.
  act("sign") { req, p ->
    val it = item(req, p, again = true).put("read", true)
    JSONObject().put("egov_link", "https://egov.example/sign?doc=${it.optJSONObject("ref")?.optInt("doc_id")}")
  }
}

/** The user's items; a blocked user's device is told to drop its session. */
internal fun Backend.feedOf(u: JSONObject): JSONArray {
  if (u.optBoolean("blocked")) throw Fail(403, "Доступ закрыт администратором", wipe = true)
  return model.getJSONObject("feed").optJSONArray(u.optString("id")) ?: JSONArray()
}

/** The item the act names (notification_id); a done one is refused unless [again]. */
private fun Backend.item(req: Req, p: JSONObject, again: Boolean = false): JSONObject {
  val it = feedOf(req.user!!).objs().firstOrNull { it.optInt("id") == p.optInt("notification_id") }
    ?: throw Fail(404, "Уведомление не найдено")
  if (it.optBoolean("done") && !again) throw Fail(409, "Уже обработано: ${it.optString("title")}")
  return it.put("changed", System.currentTimeMillis() / 1000.0)
}
