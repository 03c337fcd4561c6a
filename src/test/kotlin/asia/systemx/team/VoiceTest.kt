/*
 * Covers creating an item from a create link, speech or typed text. The link prefills the kind and
 * client, the phrase is parsed into title, date, time, priority and assignee, and the create
 * button sends them to the backend's created list. parserRules pins Voice.parse to a fixed
 * reference day, so relative words resolve the same on every run.
 */
package asia.systemx.team

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.speech.RecognizerIntent
import android.widget.EditText
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
  private fun link(q: String) = Intent(Intent.ACTION_VIEW, Uri.parse("sxteam://create/$q"))

  @Test fun theLinkPrefillsAndASpokenPhraseBecomesADeal() {
    Drive.signedIn("u-manager")
    // Registers an activity for the speech recognition intent so the speak button finds something
    // to start.
    shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
      val cn = ComponentName("speech.app", "Listen")
      addActivityIfNotPresent(cn)
      addIntentFilterForActivity(cn, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
    // The plus sign in the phone is percent-encoded in the link and arrives decoded in the created
    // item.
    val a = Drive.launch(link("deal?phone=%2B77070000000&contact=Бекзат"))
    assertTrue(Drive.texts(a).contains(a.s(R.string.v_prefill)))
    Drive.click(a, a.s(R.string.v_speak))
    val asked = shadowOf(a).nextStartedActivityForResult
    // The activity asks the recognizer with request code 41 and language ru-RU; the result is then
    // delivered back under that request.
    assertEquals(41, asked.requestCode)
    assertEquals("ru-RU", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(
      RecognizerIntent.EXTRA_RESULTS, arrayListOf("Поручить Марии подготовить договор завтра в 15:00 срочно")))
    Drive.idle()
    Drive.click(a, a.s(R.string.v_create))
    val made = Drive.backend.list("created").single()
    // Fields in order: the kind from the link, the title with the command, day, time and urgency
    // words removed, tomorrow, 15:00, priority 1, assignee 5, then the client and phone from the
    // link.
    assertEquals("deal Подготовить договор ${LocalDate.now().plusDays(1)} 15:00 1 5 Бекзат +77070000000",
      listOf("what", "title", "date", "time", "priority", "assignee", "client", "phone").joinToString(" ") { made.optString(it) })
    assertTrue(Drive.texts(a).contains(a.s(R.string.v_done)))
  }

  @Test fun typedTextEmptyThenAFailedCreate() {
    Drive.signedIn("u-manager")
    val a = Drive.launch(link("task"))
    Drive.click(a, a.s(R.string.send))
    assertTrue(Drive.texts(a).contains(a.s(R.string.v_empty)))
    (Drive.find(a.window.decorView) { it is EditText } as EditText).setText("завтра срочно")
    Drive.click(a, a.s(R.string.send))
    // A day and an urgency word alone leave no title, so the create fails and nothing is stored.
    Drive.click(a, a.s(R.string.v_create))   // no title: the backend refuses it
    assertTrue(Drive.texts(a).contains(a.s(R.string.v_failed)))
    assertNull(Drive.backend.model.optJSONArray("created"))
  }

  @Test fun parserRules() {
    val me = Person(2, "Айгуль Нурланова", "Айгуль")
    val maria = Person(5, "Мария Ким", "Мария")
    val staff = listOf(me, Person(3, "Иван Петров", "Иван"), Person(4, "Иван Сидоров", "Иван"), maria)
    // Parsed fields in order: title, date, time, priority, assignee, spoken assignee form and
    // client; the assignee defaults to the speaker.
    fun p(title: String, date: String? = null, time: String? = null, pr: Int = 0, who: Person? = me,
          raw: String? = null, client: String? = null) = Parsed(title, date, time, pr, who, raw, client)
    // The reference day is a Wednesday, so a named weekday is its next occurrence: Friday is two
    // days on and Wednesday a week on. A staff name in any case form matches, while an unknown
    // name or one shared by two staff leaves no assignee but keeps the spoken form.
    mapOf(
      "Купить бумагу" to p("Купить бумагу"),
      "Отчёт сегодня" to p("Отчёт", "2025-03-12"),
      "Отчёт на завтра" to p("Отчёт", "2025-03-13"),
      "Отчёт послезавтра" to p("Отчёт", "2025-03-14"),
      "Отчёт в пятницу" to p("Отчёт", "2025-03-14"),
      "Отчёт в среду" to p("Отчёт", "2025-03-19"),
      "Отчёт до 15.04" to p("Отчёт", "2025-04-15"),
      "Отчёт 5 мая" to p("Отчёт", "2025-05-05"),
      "Перевести средства" to p("Перевести средства"),
      "Созвон в 10" to p("Созвон", time = "10:00"),
      "Созвон к 9:30" to p("Созвон", time = "09:30"),
      "Созвон в 3 часа дня" to p("Созвон", time = "15:00"),
      "Срочно отчёт" to p("Отчёт", pr = 1),
      "Поручить Марии отчёт" to p("Отчёт", who = maria, raw = "Марии"),
      "Марией проверить отчёт" to p("Проверить отчёт", who = maria, raw = "Марией"),
      "Поручить Петру отчёт" to p("Отчёт", who = null, raw = "Петру"),
      "Ивану отчёт" to p("Отчёт", who = null, raw = "Ивану"),
      "Напомни мне отчёт" to p("Напомни отчёт"),
      "Перезвонить клиенту Альфа по поводу оплаты" to p("Перезвонить клиенту Альфа по поводу оплаты", client = "Альфа"),
    ).forEach { (text, want) -> assertEquals(text, want, Voice.parse(text, staff, me, LocalDate.of(2025, 3, 12))) }
  }
}
