/*
 * Keeps the voice screen's state in object fields and resets them whenever MainActivity's arg
 * object changes identity. render() shows the kind chips. Before a phrase exists it calls ask(),
 * which offers the system recognizer, or a text field when no recognizer is installed. The
 * recognizer answer comes back through onResult into heard(). heard() parses the phrase against
 * the cached staff list and stores the result in parsed. The next render shows form(), whose
 * create button sends the act "create", and the act's callback sets state to "created" or
 * "failed".
 */
package asia.systemx.team

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.ViewGroup
import android.widget.LinearLayout
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Голосом: фраза (системное распознавание речи, а без него — текстом) разбирается в [Parsed],
 * показывается для правки и создаётся задачей, сделкой или комментарием клиента (акт `create`).
 * Ссылка sxteam://create/<what>?phone=&contact= предзаполняет вид, телефон и клиента.
 */
object Voice {
  /**
   * The list order is the chip order; render also uses it to accept only these three values for
   * "what" from the arg.
   */
  private val KINDS = listOf("task" to R.string.c_task, "deal" to R.string.c_deal, "note" to R.string.c_note)

  // состояние экрана относится к одному его открытию (к аргументу, с которым открыли)
  private var opened: JSONObject? = null
  private var what = "task"
  private var phrase = ""
  private var parsed: Parsed? = null
  private var client = ""
  private var comment = ""
  @Volatile private var state = ""   // "", listening, empty, failed, created

  fun render(a: MainActivity, body: LinearLayout) {
    // Compares by reference, so reopening with a new arg object resets the state even when its
    // content is equal. Re-renders with the same object keep what was typed and parsed.
    if (opened !== a.arg) {
      opened = a.arg; phrase = ""; parsed = null; state = ""; comment = ""
      what = a.arg.optString("what").takeIf { w -> KINDS.any { it.first == w } } ?: "task"
      client = a.arg.optString("contact")
    }
    // сотрудники (для «кому») — из кэша; свежие подъезжают в фоне
    val cached = a.repo.cached("staff")
    // Loads the staff list in the background. It re-renders only when the JSON text differs from
    // the cache and the voice screen is still shown.
    a.repo.async {
      val fresh = a.repo.load("staff", "/team/device/staff") ?: return@async
      if (fresh.toString() != cached?.toString()) a.runOnUiThread { if (a.screen == "voice") a.render() }
    }
    val ui = a.ui
    if (a.arg.optString("contact").isNotEmpty() || a.arg.optString("phone").isNotEmpty())
      body.addView(ui.note(a.s(R.string.v_prefill)))
    if (state == "created") {
      body.addView(ui.hero("check", a.s(R.string.v_done), parsed?.title ?: ""))
      // Clearing opened makes the next render take the reset branch above while keeping the same
      // arg, so the screen starts empty.
      body.addView(ui.button(a.s(R.string.also_create), Ui.Kind.SECONDARY, "mic") { opened = null; a.render() })
      return
    }
    // The chips below capture this variable, not its value, so after form() replaces it a kind
    // chip first saves the typed fields before the re-render drops them.
    var save: () -> Unit = {}
    body.addView(ui.flow().also { f ->
      KINDS.forEach { (k, s) -> f.addView(ui.chip(a.s(s), what == k) { save(); what = k; a.render() }) }
    })
    val p = parsed
    if (p == null) ask(a, body) else save = form(a, body, p)
  }

  /**
   * Builds a fresh intent on each call, so the EXTRA_PROMPT added for the launch does not stick to
   * the one used for the resolveActivity check.
   */
  private fun listen() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")

  /** Фразы ещё нет: распознаватель, а где его нет — поле для текста. */
  @Suppress("DEPRECATION")
  private fun ask(a: MainActivity, body: LinearLayout) {
    val ui = a.ui
    body.addView(ui.hero("mic", a.s(R.string.v_say), a.s(R.string.v_hint)))
    if (state == "empty") body.addView(ui.error(a.s(R.string.v_empty)))
    // Whether any activity handles the recognize intent decides between the speak button and the
    // plain text field.
    if (listen().resolveActivity(a.packageManager) != null) {
      if (state == "listening") body.addView(ui.note(a.s(R.string.v_listening)))
      body.addView(ui.button(a.s(R.string.v_speak), Ui.Kind.PRIMARY, "mic") {
        state = "listening"
        // Request code 41 is the one MainActivity routes back to onResult.
        a.startActivityForResult(listen().putExtra(RecognizerIntent.EXTRA_PROMPT, a.s(R.string.v_say)), 41)
        a.render()
      })
    } else {
      body.addView(ui.note(a.s(R.string.v_no_asr)))
      val text = ui.input(a.s(R.string.v_hint), multi = true)
      body.addView(text)
      body.addView(ui.button(a.s(R.string.send), Ui.Kind.PRIMARY, "send") { heard(a, text.text.toString()) })
    }
  }

  /** Ответ распознавателя (MainActivity.onActivityResult, код 41). */
  fun onResult(a: MainActivity, resultCode: Int, data: Intent?) {
    // A cancelled recognizer or a result with no alternatives gives "", which heard() turns into
    // the "empty" error.
    val text = if (resultCode == Activity.RESULT_OK)
      data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty() else ""
    heard(a, text)
  }

  private fun heard(a: MainActivity, text: String) {
    // A blank phrase keeps any earlier phrase and parse, and only sets the error state.
    if (text.isBlank()) { state = "empty"; a.render(); return }
    val j = a.repo.cached("staff") ?: JSONObject()
    val staff = people(j)
    phrase = text.trim(); state = ""
    // The speaker is the staff entry whose id equals the cached "me"; the default -1 means a
    // missing "me" normally yields null.
    parsed = parse(phrase, staff, staff.firstOrNull { it.id == j.optInt("me", -1) })
    // A client found in the phrase replaces the prefilled contact; when none is found, the prefill
    // stays.
    parsed?.client?.let { client = it }
    a.render()
  }

  private fun people(j: JSONObject) =
    j.optJSONArray("staff").objs().map { Person(it.optInt("id"), it.optString("name"), it.optString("first")) }

  /** Разобранное — для правки; возвращает, как сохранить введённое перед перерисовкой. */
  private fun form(a: MainActivity, body: LinearLayout, p: Parsed): () -> Unit {
    val ui = a.ui
    val j = a.repo.cached("staff") ?: JSONObject()
    val staff = people(j)
    val me = staff.firstOrNull { it.id == j.optInt("me", -1) }
    val title = ui.input(a.s(R.string.v_say)).apply { setText(p.title) }
    val time = ui.input(a.s(R.string.when_time)).apply { setText(p.time ?: "") }
    val cl = ui.input(a.s(R.string.v_client_note)).apply { setText(client) }
    val note = ui.input(a.s(R.string.v_comment), multi = true).apply { setText(comment) }
    // Copies the edited title and time back into parsed, with an empty time stored as null, and
    // keeps client and comment in their fields. Every control that re-renders calls this first,
    // because render rebuilds all the inputs.
    val save = {
      parsed = parsed?.copy(title = title.text.toString().trim(), time = time.text.toString().trim().ifEmpty { null })
      client = cl.text.toString().trim(); comment = note.text.toString().trim()
    }
    // Each chip tap saves the inputs, applies its transform to the current parse and re-renders.
    fun chip(box: ViewGroup, label: String, on: Boolean, to: (Parsed) -> Parsed) =
      box.addView(ui.chip(label, on) { save(); parsed = parsed?.let(to); a.render() })

    body.addView(ui.note(a.s(R.string.v_note)))
    body.addView(ui.text("«$phrase»", 13f, false, ui.pal.muted))
    body.addView(title)
    a.section(body, a.s(R.string.when_day))
    val today = LocalDate.now()
    val days = ui.flow()
    val near = listOf(today.toString() to R.string.d_today, today.plusDays(1).toString() to R.string.d_tomorrow)
    // Tapping the chip of the already chosen day clears the date, so the chip works as a toggle.
    near.forEach { (d, s) -> chip(days, a.s(s), p.date == d) { it.copy(date = if (p.date == d) null else d) } }
    // A parsed date that is neither today nor tomorrow gets its own selected chip in dd.MM form,
    // and tapping it clears the date.
    p.date?.takeIf { d -> near.none { it.first == d } }?.let { d ->
      val shown = LocalDate.parse(d).format(DateTimeFormatter.ofPattern("dd.MM"))
      chip(days, a.s(R.string.d_until, shown), true) { it.copy(date = null) }
    }
    chip(days, a.s(R.string.v_urgent), p.priority > 0) { it.copy(priority = if (p.priority > 0) 0 else 1) }
    body.addView(days)
    a.section(body, a.s(R.string.when_time))
    body.addView(time)

    a.section(body, a.s(R.string.v_who))
    val who = ui.flow()
    // названный, но не найденный (или найденный не один) — с вопросом, выбрать из списка
    if (p.assignee == null && p.assigneeRaw != null) who.addView(ui.badge("${p.assigneeRaw}?", Tone.WARN))
    // The "me" chip is lit when the assignee is the speaker, which is the parse default when
    // nobody is named. It stays unlit while a name is unresolved.
    chip(who, a.s(R.string.v_me), p.assignee?.id == me?.id && (p.assignee != null || p.assigneeRaw == null)) {
      it.copy(assignee = me, assigneeRaw = null)
    }
    staff.filter { it != me }.forEach { s -> chip(who, s.name, p.assignee == s) { it.copy(assignee = s, assigneeRaw = null) } }
    body.addView(who)

    a.section(body, a.s(R.string.v_client))
    body.addView(cl)
    body.addView(note)
    if (state == "failed") body.addView(ui.error(a.s(R.string.v_failed)))
    body.addView(ui.button(a.s(R.string.v_create), Ui.Kind.PRIMARY, "check") {
      save()
      val q = parsed ?: return@button
      // putOpt skips null values, so a missing date, time or assignee leaves its key out of
      // params.
      val params = JSONObject().put("what", what).put("title", q.title).put("priority", q.priority)
        .putOpt("date", q.date).putOpt("time", q.time).putOpt("assignee", q.assignee?.id)
        .put("client", client).put("phone", a.arg.optString("phone")).put("contact", a.arg.optString("contact"))
        .put("comment", comment).put("text", phrase)
      a.repo.act("create", params) { res -> state = if (res == null) "failed" else "created" }
    })
    return save
  }

  /**
   * A preposition directly before a parsed date or time word is consumed with it, so "в пятницу"
   * leaves nothing behind in the title.
   */
  private val PREP = setOf("в", "во", "на", "к", "до")
  /**
   * These entries are stems, not full words: "сред" and "пятниц" take case endings, and "ма"
   * covers both "май" and "мая".
   */
  private val WEEK = listOf("понедельник", "вторник", "сред", "четверг", "пятниц", "суббот", "воскресен")
  private val MONTHS = listOf("январ", "феврал", "март", "апрел", "ма", "июн", "июл", "август", "сентябр",
    "октябр", "ноябр", "декабр")
  private val CUES = setOf("поручи", "поручить", "поручите", "назначь", "назначить", "пусть", "ответственный", "исполнитель")
  private val SELF = setOf("мне", "себе", "я", "меня")
  private val STOP = setOf("по", "о", "об", "про", "насчет", "и", "чтобы", "что", "с", "со", "за")
  // окончания имени в косвенных падежах (Иван → Ивану, Иваном; Мария → Марии, Марией)
  private val ENDS = setOf("", "а", "я", "у", "ю", "е", "и", "ы", "ь", "й", "ом", "ем", "ой", "ей", "ою", "ею")
  private val DATE = Regex("(\\d{1,2})\\.(\\d{1,2})(?:\\.(\\d{2,4}))?")
  private val TIME = Regex("(\\d{1,2}):(\\d{2})")

  // день недели и месяц — основа с окончанием («в пятницу», «до среды», «5 мая»), не «средства»
  private fun weekday(w: String) = WEEK.indexOfFirst { w.startsWith(it) && w.removePrefix(it) in setOf("", "а", "у", "ы", "е", "ье", "ья") } + 1
  /**
   * Returns 1 to 12, or 0. "марта" matches "март" plus "а" first and gives 3; "мая" is "ма" plus
   * "я" and gives 5.
   */
  private fun month(w: String) = MONTHS.indexOfFirst { w.startsWith(it) && w.removePrefix(it) in setOf("", "я", "а", "ь", "й") } + 1

  /** Слово — это имя [first] в каком-то падеже (и с беглой гласной: Павел → Павлу). */
  private fun same(w: String, first: String): Boolean {
    val f = first.lowercase().replace('ё', 'е')
    if (f.isEmpty()) return false
    // A final а, я, й or ь is dropped to get the stem, so "мария" becomes "мари", and "марии"
    // matches with the ending "и".
    val bases = mutableListOf(if (f.last() in "аяйь") f.dropLast(1) else f)
    // Adds a second stem for a fleeting vowel. "павел" has "е" before a final consonant, so "павл"
    // is added too, and "павлу" matches through the ending "у".
    if (f.length > 3 && f[f.length - 2] in "ео" && f.last() !in "аеиоуыэюяйь") bases += f.dropLast(2) + f.last()
    return bases.any { b -> w.startsWith(b) && w.removePrefix(b) in ENDS }
  }

  /**
   * Разбор фразы: день (сегодня, завтра, послезавтра, день недели, 15.03, 5 апреля), время (10:30,
   * «в 10», «в 3 часа дня»), срочность, кому (сотрудник по имени в любом падеже, «мне»; никто не
   * назван — сам говорящий [me]), клиент (слова после «клиент…»). Остальное — название.
   */
  internal fun parse(text: String, staff: List<Person>, me: Person?, today: LocalDate = LocalDate.now()): Parsed {
    val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // k holds lowercase forms with ё folded to е and trailing punctuation cut, index-aligned with
    // words. Matching uses k, while the title and names keep the original words.
    val k = words.map { it.lowercase().replace('ё', 'е').trimEnd(',', '.', '!', '?', ';', ':') }
    // Marks words already consumed; whatever is unmarked at the end becomes the title.
    val used = BooleanArray(words.size)
    var date: LocalDate? = null
    var time: String? = null
    var priority = 0
    // слова i until i+n разобраны; предлог перед ними («в», «на», «к», «до») — тоже
    fun take(i: Int, n: Int) {
      for (j in i until i + n) used[j] = true
      if (i > 0 && k[i - 1] in PREP) used[i - 1] = true
    }
    for (i in words.indices) {
      if (used[i]) continue
      val w = k[i]
      val num = w.toIntOrNull()
      val day = weekday(w)
      val date3 = DATE.matchEntire(w)
      val hm = TIME.matchEntire(w)
      when {
        w == "сегодня" -> { date = today; take(i, 1) }
        w == "завтра" -> { date = today.plusDays(1); take(i, 1) }
        w == "послезавтра" -> { date = today.plusDays(2); take(i, 1) }
        // Picks the next such weekday, never today. On a Wednesday (3), "пятницу" (5) gives
        // (5-3+6)%7+1 = 2 days ahead. The same weekday gives (0+6)%7+1 = 7, a week later.
        day > 0 -> { date = today.plusDays(((day - today.dayOfWeek.value + 6) % 7 + 1).toLong()); take(i, 1) }
        date3 != null -> runCatching {
          // A two-digit year gets 2000 added, so 24 becomes 2024; a missing year becomes the
          // current year. An impossible date such as 31.02 throws before take(), so the word stays
          // in the title.
          val y = date3.groupValues[3].toIntOrNull()?.let { if (it < 100) 2000 + it else it } ?: today.year
          date = LocalDate.of(y, date3.groupValues[2].toInt(), date3.groupValues[1].toInt()); take(i, 1)
        }
        // "5 мая" gives May 5 of the current year and consumes both words; an invalid day leaves
        // both words in place.
        num != null && month(k.getOrNull(i + 1) ?: "") > 0 -> runCatching {
          date = LocalDate.of(today.year, month(k[i + 1]), num); take(i, 2)
        }
        // Values out of range, such as 25:00, match no branch and stay in the title.
        hm != null && hm.groupValues[1].toInt() < 24 && hm.groupValues[2].toInt() < 60 -> {
          time = "%02d:%02d".format(hm.groupValues[1].toInt(), hm.groupValues[2].toInt()); take(i, 1)
        }
        // "в 3 часа дня" gives num 3 and consumes "часа" and "дня", which marks pm, so the time is
        // 15:00. take then also consumes the preceding "в". A number from 12 upward is not
        // shifted.
        num != null && num < 24 && i > 0 && k[i - 1] in setOf("в", "к") -> {
          var n = 1
          if (k.getOrNull(i + n)?.startsWith("час") == true) n++
          val part = k.getOrNull(i + n)
          val pm = part == "дня" || part == "вечера"
          if (pm || part == "утра" || part == "ночи") n++
          time = "%02d:00".format(if (pm && num < 12) num + 12 else num); take(i, n)
        }
        w.startsWith("срочн") || w == "важно" || w == "немедленно" -> { priority = 1; used[i] = true }
      }
    }

    // клиент: слова после «клиент…» до служебного слова, запятой или разобранного
    var client: String? = null
    val named = mutableSetOf<Int>()
    // Only the first unused "клиент…" word starts a client. The collected indexes go into named,
    // which keeps them out of the assignee search, but they are not marked used.
    k.indices.firstOrNull { !used[it] && k[it].startsWith("клиент") }?.let { c ->
      var j = c + 1
      while (j < words.size && !used[j] && k[j] !in STOP && k[j] !in CUES && k[j] !in SELF) {
        named += j
        // A word that ends in , . or ; is still included, then collection stops.
        if (words[j].last() in ",.;") break
        j++
      }
      client = named.sorted().joinToString(" ") { words[it].trimEnd(',', '.', ';') }.ifEmpty { null }
    }

    // кому: после «поручить»/«пусть»… или первое имя сотрудника / «мне» во фразе
    var assignee: Person? = me
    var raw: String? = null
    // A cue needs an unused next word, and that next word is taken as the name even if it matches
    // nobody.
    val cue = k.indices.firstOrNull { !used[it] && k[it] in CUES && it + 1 < k.size && !used[it + 1] }
    val at = if (cue != null) cue + 1 else k.indices.firstOrNull { i ->
      !used[i] && i !in named && (k[i] in SELF || staff.any { same(k[i], it.first) })
    }
    if (at != null) {
      used[at] = true
      cue?.let { used[it] = true }
      // "мне" and the other self words resolve to the speaker. A name matching two employees, say
      // two Ivans for "Ивану", leaves assignee null and raw "Ивану", which form shows as the
      // "Ивану?" badge.
      val found = if (k[at] in SELF) listOfNotNull(me) else staff.filter { same(k[at], it.first) }
      assignee = found.singleOrNull()
      raw = if (k[at] in SELF) null else words[at].trimEnd(',', '.', '!', '?', ';', ':')
    }

    // The title joins the unused original words, trims trailing punctuation and capitalises the
    // first letter.
    val title = words.indices.filter { !used[it] }.joinToString(" ") { words[it] }
      .trimEnd(',', '.', ';', ':').replaceFirstChar { it.uppercase() }
    return Parsed(title, date?.toString(), time, priority, assignee, raw, client)
  }
}
