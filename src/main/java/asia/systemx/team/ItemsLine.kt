package asia.systemx.team

import org.json.JSONObject

// One item as a single line, "name × qty" (qty only when above one).
internal object ItemsLine : Function1<JSONObject, CharSequence> {
    override fun invoke(it: JSONObject): CharSequence {
        // A missing or empty title falls back to name, and then to an empty string.
        val n = it.optString("title").ifEmpty { it.optString("name") }
        val q = it.optInt("qty", 1)
        // For example, qty 3 gives "name × 3". A qty of 1 or less shows just the name.
        return n + if (q > 1) " × $q" else ""
    }
}
