package asia.systemx.core.ui

/** Ô số liệu (số to, nhãn, gợi ý). */
data class Tile(
    val icon: String,
    val label: String,
    val value: String,
    val hint: String = "",
    val tone: Tone = Tone.OK,
    val onClick: (() -> Unit)? = null,
)
