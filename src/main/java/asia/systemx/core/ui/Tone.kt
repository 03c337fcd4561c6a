package asia.systemx.core.ui

/** Trạng thái màu của 1 chỉ số / 1 tile. */
enum class Tone { OK, WARN, DOWN, INFO, NEUTRAL }
