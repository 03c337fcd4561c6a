package asia.systemx.team

/**
 * UID карты → все формы, под которыми она может храниться:
 * «mf:<hex>» и «em:<8 цифр>».
 */
object CardUid {

    /**
     * @param raw то, что считали: голый hex, десятичные цифры или «VVV,CCCCC».
     */
    fun forms(raw: String): Set<String> {
        // Separators are removed and letters uppercased, so "04:a1-b2" and "04A1B2" match the same
        // patterns.
        val s = raw.trim().uppercase().replace(":", "").replace(" ", "").replace("-", "")
        // Example for the comma form: "123,45678" gives 123 shl 16 = 8060928, OR 45678 = 8106606,
        // stored as em:08106606.
        val out = mutableSetOf<String>()

        // MIFARE UID целиком (4/7/10 байт) — hex как есть
        if (s.matches(Regex("[0-9A-F]{8}|[0-9A-F]{14}|[0-9A-F]{20}"))) out += "mf:$s"

        // «VVV,CCCCC» с клавиатуры → EM-номер (серия << 16 | номер)
        Regex("(\\d{1,3}),(\\d{1,5})").matchEntire(s)?.let { m ->
            out += "em:%08d".format((m.groupValues[1].toLong() shl 16) or m.groupValues[2].toLong())
        }

        // голые цифры: младшие 3 байта как EM; если влезает в 4 байта —
        // ещё и hex-UID с младшего байта
        if (s.matches(Regex("\\d{6,13}"))) {
            // At most 13 digits always fits in a Long, so toLong cannot overflow here.
            val n = s.toLong()
            out += "em:%08d".format(n and 0xFFFFFF)
            if (n <= 0xFFFFFFFFL)
                // Bytes are written least significant first, so 305419896 (0x12345678) gives
                // mf:78563412.
                out += "mf:" + (0..3).joinToString("") {
                    "%02X".format((n shr (8 * it)) and 0xFF)
                }
        }

        // 10 hex-цифр → EM по младшим 3 байтам
        if (s.matches(Regex("[0-9A-F]{10}"))) {
            // Only the low 24 bits are kept, so 0x00000000FF gives em:00000255.
            out += "em:%08d".format(s.toLong(16) and 0xFFFFFF)
        }
        return out
    }

    /** Сырой UID от NFC → «mf:» и байты в hex. */
    fun nfc(id: ByteArray) = "mf:" + id.joinToString("") { "%02X".format(it) }
}
