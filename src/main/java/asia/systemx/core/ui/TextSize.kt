package asia.systemx.core.ui

/**
 * 3 mức cỡ chữ cho phần UI, mỗi mức là một hệ số nhân.
 */
enum class TextSize {
    /**
     * The declaration order S, M, L also fixes their ordinals. S is the fallback in of().
     */
    S, M, L;

    val scale: Float get() = when (this) {
        S -> 1.0f
        M -> 1.12f
        L -> 1.25f
    }

    val key: String get() = when (this) {
        S -> "s"; M -> "m"; L -> "l"
    }

    companion object {
        /**
         * Null or any unknown key falls back to S, the 1.0 scale. The mapping round-trips with key
         * for all three values.
         */
        fun of(key: String?): TextSize = when (key) {
            "m" -> M; "l" -> L; else -> S
        }
    }
}
