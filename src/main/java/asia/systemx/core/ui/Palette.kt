package asia.systemx.core.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

/**
 * Tập màu "có ngữ nghĩa" — các slot màu, bán kính góc và cờ tối/sáng của một theme.
 */
data class Palette(
    val key: String,
    // --- Nền ---
    val bg: Int,            // nền app
    val surface: Int,       // thẻ chính
    val surface2: Int,      // thẻ phụ / ô nhập
    // --- Chữ ---
    val text: Int,
    val muted: Int,
    val faint: Int,
    // --- Đường kẻ ---
    val border: Int,
    val borderStrong: Int,
    // --- Màu chính (nút, chọn, selected) ---
    val primary: Int,
    val primaryInk: Int,    // màu CHỮ/VIỀN trên nền primarySoft (hoặc chữ tô màu primary)
    val primarySoft: Int,   // nền rất nhạt của primary
    val onPrimary: Int,     // chữ trên nền primary đặc (nút đặc)
    // --- Màu trạng thái ---
    val info: Int,          // xanh dương
    val up: Int,            // xanh lá / lên
    val down: Int,          // đỏ / lỗi / xuống
    val warn: Int,          // vàng
    // --- Bán kính góc ---
    val radius: Int,        // thẻ
    val radiusSm: Int,      // nhỏ hơn
    val buttonRadius: Int,  // nút (pill = 999)
    // --- Cờ thêm ---
    val dark: Boolean,
) {
    /**
     * The three presets are built once when the companion initializes. A malformed hex string
     * would make Color.parseColor throw, and that would fail the whole companion, not just one
     * preset.
     */
    companion object {
        /**
         * Accepts "#RRGGBB" as used below, so every preset color is fully opaque.
         */
        private fun c(hex: String) = Color.parseColor(hex)

        /** Mặc định — sáng, xanh lá. */
        val AIRY = Palette(
            key = "airy", dark = false,
            bg = c("#ECEFE9"), surface = c("#FFFFFF"), surface2 = c("#F8FAF6"),
            text = c("#101A14"), muted = c("#5C6B62"), faint = c("#7D8A82"),
            border = c("#E5EAE6"), borderStrong = c("#D6DDD8"),
            primary = c("#1F9D57"), primaryInk = c("#0C6C39"),
            primarySoft = c("#E7F5EC"), onPrimary = c("#FFFFFF"),
            info = c("#3F74D6"), up = c("#1F9D57"), down = c("#D1495B"), warn = c("#B5761A"),
            radius = 16, radiusSm = 10, buttonRadius = 10,
        )

        /** Cockpit — tối, xanh neon. */
        val COCKPIT = Palette(
            key = "cockpit", dark = true,
            bg = c("#060B08"), surface = c("#101A14"), surface2 = c("#0C140F"),
            text = c("#EAF2EC"), muted = c("#9FB3A7"), faint = c("#7D9387"),
            border = c("#1D2B24"), borderStrong = c("#2A3D33"),
            primary = c("#3DDC84"), primaryInk = c("#9BF0C2"),
            primarySoft = c("#1A3326"), onPrimary = c("#04140A"),
            info = c("#49B7FF"), up = c("#3DDC84"), down = c("#FF6B81"), warn = c("#FFB020"),
            radius = 14, radiusSm = 10, buttonRadius = 9,
        )

        /** Ấm — kem + cam đất. */
        val WARM = Palette(
            key = "warm", dark = false,
            bg = c("#F1E9DD"), surface = c("#FFFDF9"), surface2 = c("#FBF4EA"),
            text = c("#2A2320"), muted = c("#74685D"), faint = c("#8F8172"),
            border = c("#EFE6D8"), borderStrong = c("#E3D6C2"),
            primary = c("#D45F31"), primaryInk = c("#A8411A"),
            primarySoft = c("#FBE6DA"), onPrimary = c("#FFFFFF"),
            info = c("#4A86C9"), up = c("#23907F"), down = c("#CC4F4F"), warn = c("#B97A17"),
            radius = 22, radiusSm = 14, buttonRadius = 999,
        )

        /** Lấy palette theo key; nhận diện theo night-mode nếu không truyền key hoặc key không khớp. */
        fun of(key: String?, context: Context?): Palette = when (key) {
            "airy" -> AIRY
            "cockpit" -> COCKPIT
            "warm" -> WARM
            else -> if (context != null &&
                (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) COCKPIT else AIRY
        }
    }
}
