package backend

import org.json.JSONObject

/** Sign-in: login codes, one-time codes and point pairing, all listed in the data files. */
internal fun Backend.authRoutes() {
  // A login code (scanned QR or sxteam://login link) signs a person in.
  on("POST", "/team/device/login") { req, _ ->
    val id = model.getJSONObject("login_codes").optString(req.body.optString("code"))
    signedIn(user(id) ?: throw Fail(400, "Код входа не найден или устарел"))
  }
  // A pairing code (sxteam://pair QR) makes this device the point it names.
  on("POST", "/team/device/pair-point") { req, _ ->
    val id = model.getJSONObject("pairing_codes").optString(req.body.optString("code"))
    signedIn(user(id) ?: throw Fail(400, "Код привязки не найден"))
  }
  // "Sends" the person's one-time code to their phone or e-mail: prints it and keeps it in outbox.
  on("POST", "/auth/code") { req, _ ->
    val target = req.body.optString("target")
    val u = byLogin(target) ?: throw Fail(404, "Нет сотрудника с таким телефоном или e-mail")
    val code = model.getJSONObject("one_time_codes").getString(u.getString("id"))
    model.getJSONObject("otp_sent").put(u.getString("id"), code)
    val line = "code for $target: $code"
    println("[stand-in] $line"); outbox += line
    JSONObject().put("sent", true)
  }
  // The code sent last to this login, once.
  on("POST", "/team/device/login-otp") { req, _ ->
    val u = byLogin(req.body.optString("login"))
    val sent = model.getJSONObject("otp_sent")
    if (u == null || sent.optString(u.getString("id")) != req.body.optString("code").ifEmpty { "-" })
      throw Fail(400, "Код не подходит или устарел")
    sent.remove(u.getString("id"))
    signedIn(u)
  }
  on("GET", "/team/device/me") { req, _ -> profile(req.user!!) }
}

private fun Backend.user(id: String) = list("users").firstOrNull { it.optString("id") == id }

/** A person by phone (digits compared) or e-mail (any case). */
private fun Backend.byLogin(login: String): JSONObject? {
  val digits = login.filter { it.isDigit() }
  return list("users").firstOrNull { u ->
    if (login.contains("@")) u.optString("email").equals(login.trim(), ignoreCase = true)
    else digits.isNotEmpty() && u.optString("phone").filter { it.isDigit() } == digits
  }
}

/** What a sign-in answers: the token and the profile. */
private fun Backend.signedIn(u: JSONObject) = profile(u).put("token", u.getString("token"))

/** The profile the app keeps: kind, role, organisation, modules, theme and who it is. */
private fun Backend.profile(u: JSONObject): JSONObject {
  val p = JSONObject().put("kind", u.optString("kind", "team")).put("org", u.optString("org"))
    .put("tenant_id", u.optInt("tenant_id")).put("available", u.optJSONObject("available") ?: JSONObject())
  listOf("theme", "text_size").forEach { k -> if (u.has(k)) p.put(k, u.get(k)) }
  val who = JSONObject().put("id", u.optString("id")).put("name", u.optString("name"))
  return if (u.optString("kind") == "point") p.put("point", who.put("address", u.optString("address")))
  else p.put("role", u.optString("role")).put("user", who.put("phone", u.optString("phone")).put("email", u.optString("email")))
}
