package asia.systemx.team

import org.json.JSONObject

// ответ на смену статуса: кэш, фото, трекинг, затем обновление в фоне
internal class FieldStatusResult(
    private val a: MainActivity, private val v: JSONObject, private val to: String, private val extra: JSONObject,
            ) : (JSONObject?) -> Unit {
        /**
         * A null response ends here, with no cache patch, no refresh and no navigation.
         */
        override fun invoke(res: JSONObject?) {
            if (res == null) return
            // The cache is patched locally only for queued changes, so the screen shows the new
            // status before the server has it.
            if (res.optBoolean("queued")) Field.patchCache(a, v, to, extra)
            if (Photos.all(a) > 0) Photos.schedule(a)
            // круг закрыт — фоновый GPS гасим, если не осталось «поехал»
            if (to in Field.CLOSED) {
                val open = objs(a.repo.cached("field")?.optJSONArray("today"))
                // The visit just closed is excluded, since the cache may still show it as "way".
                if (open.none { it.optString("status") == "way" && it.optInt("id") != v.optInt("id") })
                    TrackService.stop(a)
            }
            // Steps run in order: cache, photos, tracking, then the refresh and navigation in the
            // background.
            a.repo.async(FieldStatusRefresh(res, a, to))
        }
    }
