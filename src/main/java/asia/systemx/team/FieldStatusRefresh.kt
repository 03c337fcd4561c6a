package asia.systemx.team

import org.json.JSONObject

// сеть — в фоне, UI возвращаем на главный!
internal class FieldStatusRefresh(
    private val res: JSONObject, private val a: MainActivity, private val to: String,
) : () -> Unit {
    override fun invoke() {
        // A queued change skips the reload, which keeps the locally patched cache.
        if (!res.optBoolean("queued")) a.repo.load("field", "/team/device/field")
        a.runOnUiThread {
            // закрыл визит — назад к списку, иначе перерисовать
            if (to in Field.CLOSED) a.back() else a.render()
        }
    }
}
