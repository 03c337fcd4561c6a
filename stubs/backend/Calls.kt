package backend

import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls and voice creation: today's calls of the signed-in user with the outcome choices, the
 * organisation's staff (with the caller's own entry as "me"), the call outcome and the create acts.
 */
internal fun Backend.callsRoutes() {
  on("GET", "/team/device/calls") { req, _ ->
    JSONObject().put("calls", JSONArray(list("calls").filter { it.optString("user") == req.user!!.optString("id") }))
      .put("outcomes", model.optJSONArray("call_outcomes") ?: JSONArray())
  }
  on("GET", "/team/device/staff") { req, _ ->
    val staff = list("staff")
    JSONObject().put("me", staff.firstOrNull { it.optString("user") == req.user!!.optString("id") }?.optInt("id") ?: 0)
      .put("staff", JSONArray(staff.map { s ->
        JSONObject().put("id", s.optInt("id")).put("name", s.optString("name")).put("first", s.optString("first"))
      }))
  }
  // A call with an outcome is done; "no_call" (not reached) leaves it on the list.
  act("call_outcome") { req, p ->
    val call = list("calls").firstOrNull { it.optString("id") == p.optString("id") && it.optString("user") == req.user!!.optString("id") }
      ?: throw Fail(404, "Звонок не найден")
    if (p.optString("outcome") == "no_call") call.put("attempts", call.optInt("attempts") + 1)
    else call.put("done", true).put("outcome", p.optString("outcome"))
    JSONObject()
  }
  // A task, deal or note made by voice is stored under "created".
  act("create") { req, p ->
    if (p.optString("what") !in setOf("task", "deal", "note")) throw Fail(400, "Неизвестный вид")
    if (p.optString("title").isBlank()) throw Fail(400, "Нет названия")
    val made = model.optJSONArray("created") ?: JSONArray().also { model.put("created", it) }
    val item = JSONObject(p.toString()).put("id", made.length() + 1).put("by", req.user!!.optString("id"))
    made.put(item)
    JSONObject().put("id", item.getInt("id"))
  }
}
