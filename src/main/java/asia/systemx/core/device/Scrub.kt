package asia.systemx.core.device

/** Вычищает текст от возможных ПДн: цитаты в кавычках, почты и номера
 *  телефонов; результат обрезается до 300 символов. */
object Scrub {
    /**
     * Quotes are replaced first, so an address or number inside quotes is removed as part of the
     * quote.
     */
    private val quoted = Regex("""«[^»]*»|"[^"]*"""")
    private val digits = Regex("""\+?\d[\d\s()-]{5,}\d""")
    private val email = Regex("""[\w.+-]+@[\w-]+\.[\w.-]+""")

    fun line(raw: String): String = raw
        .replace(quoted, "«…»")
        .replace(email, "<почта>")
        .replace(digits, "<номер>")
        .take(300)
}
