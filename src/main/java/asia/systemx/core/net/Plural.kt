/*
 * Chooses among three supplied word forms for a count.
 */
package asia.systemx.core.net

object Plural {
    /** Russian plural form: 1, 21, 101 → one; 2–4, 22–24 → few; 0, 5–20, 25–30 … → many. */
    fun ru(n: Int, one: String, few: String, many: String): String {
        val a = Math.abs(n) % 100
        // Teens 11–14 end in 1–4 yet take many.
        if (a in 11..14) return many
        return when (a % 10) {
            1 -> one
            2, 3, 4 -> few
            else -> many
        }
    }
}
