package asia.systemx.team

import org.json.JSONObject

/**
 * Runs in the background; a failed map tile prefetch is swallowed so it never breaks rendering.
 */
internal class FieldRenderPrefetch(private val a: MainActivity, private val today: List<JSONObject>) : () -> Unit {
    override fun invoke() {
        // пред-грузим тайлы под точки; ошибки глушим
        runCatching { MapStyle.prefetch(a, today) }
    }
}
