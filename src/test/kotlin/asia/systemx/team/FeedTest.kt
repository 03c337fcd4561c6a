/*
 * Drives the feed screen as a manager does. feedScreen signs in and launches MainActivity with the
 * open=feed extra, tap finds a card by its title and clicks a button inside it, and item reads the
 * backend model, so each action's effect is checked on the server side. The tests cover accepting,
 * replying, returning and reviewing with their input checks, external links, navigation buttons, a
 * refused action and a lost session.
 */
package asia.systemx.team

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The feed screen as a manager uses it, against the backend stand-in. */
fun feedScreen(user: String = "u-manager"): MainActivity {
  // The session is saved before launch, so the activity starts already signed in.
  Drive.signedIn(user)
  return Drive.launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("open", "feed"))
}

/** The stand-in's feed item of that user. */
fun item(id: Int, user: String = "u-manager"): JSONObject =
  Drive.backend.model.getJSONObject("feed").getJSONArray(user).objs().first { it.optInt("id") == id }

/**
 * Matches the exact text only, unlike Drive.click, which falls back to a substring.
 */
private fun shows(v: View, text: String) = Drive.find(v) { it is TextView && it.text.toString() == text }

/** Clicks [button] on the card titled [title] (or, without a title, anywhere under [root]). */
fun tap(root: View, button: String, title: String? = null) {
  // From the title view, the loop walks up to the first ancestor that also contains the button,
  // which is the card that holds both.
  var c = if (title == null) root else shows(root, title) ?: error("no card \"$title\"")
  while (shows(c, button) == null) c = c.parent as View
  var b = shows(c, button)!!
  // The button text may sit in a non-clickable child, so the click goes to the nearest clickable
  // ancestor.
  while (!b.isClickable) b = b.parent as View
  b.performClick(); Drive.idle()
}

fun sheet(): Dialog = ShadowDialog.getLatestDialog()
fun sheetView(): View = sheet().window!!.decorView
fun type(text: String) = (Drive.find(sheetView()) { it is EditText } as EditText).setText(text)

@RunWith(RobolectricTestRunner::class)
class FeedTest {
  // Reads the nav item's content description, which starts with the feed's name and carries the
  // count of open items.
  private fun badge(a: MainActivity) = Drive.find(a.window.decorView) { it.contentDescription?.startsWith("Лента") == true }!!.contentDescription

  @Test fun itemsAndTheirActions() {
    val a = feedScreen()
    val texts = Drive.texts(a)
    listOf("Сообщение от клиента", "Новая задача", "Задача на проверке", "Оценка 2 из 5", "Ответить", "Перезвонить")
      .forEach { assertTrue("$it in $texts", it in texts) }
    // Eight open items at the start; accepting one brings the count down to seven.
    assertEquals("Лента, 8", badge(a))

    tap(a.window.decorView, "Принять", "Новая задача")
    assertEquals("Принято", ShadowToast.getTextOfLatestToast())
    assertTrue(item(502).getBoolean("done"))
    Drive.idle(); assertEquals("Лента, 7", badge(a))

    tap(a.window.decorView, "Ответить", "Сообщение от клиента")
    // Sending an empty reply keeps the sheet open with a prompt, and nothing reaches the server.
    tap(sheetView(), "Отправить")
    assertNotNull(shows(sheetView(), "Напишите ответ"))
    assertFalse(item(501).has("reply"))
    tap(sheetView(), "Уже занимаемся вашим вопросом"); tap(sheetView(), "Отправить")
    assertEquals("Уже занимаемся вашим вопросом", item(501).getString("reply"))

    tap(a.window.decorView, "Вернуть", "Задача выполнена")
    // A return without a note is refused in the same way as an empty reply.
    tap(sheetView(), "Вернуть")
    assertNotNull(shows(sheetView(), "Напишите, что исправить"))
    type("Приложите фото"); tap(sheetView(), "Вернуть")
    assertEquals("Приложите фото", item(509).getString("returned"))

    tap(a.window.decorView, "Согласовать", "Задача на проверке")
    tap(sheetView(), "Согласовать")
    assertTrue(item(503).getBoolean("review"))
  }

  @Test fun signOpensTheLinkAndButtonsLeadToTheirScreens() {
    val a = feedScreen()
    tap(a.window.decorView, "Подписать", "Документ на подпись"); tap(sheetView(), "Открыть eGov Mobile")
    assertEquals("https://egov.example/sign?doc=77", shadowOf(a).nextStartedActivity.dataString)
    // From here on, an intent that no app resolves is not started, so the second tap reaches the
    // no-app branch.
    shadowOf(a.application).checkActivities(true)
    tap(a.window.decorView, "Подписать", "Документ на подпись"); tap(sheetView(), "Открыть eGov Mobile")
    assertEquals("Не найдено приложение для подписи", ShadowToast.getTextOfLatestToast())

    for ((title, screen) in listOf("Заказ ждёт на пункте" to "point", "Визит задерживается" to "field", "Пропущенный звонок" to "calls")) {
      // The stack is cleared back to the feed before each button, so every loop starts from the
      // same screen.
      a.go("feed", clear = true); Drive.idle()
      tap(a.window.decorView, if (screen == "calls") "Перезвонить" else "Открыть", title)
      assertEquals(screen, a.screen)
    }
  }

  @Test fun refusedActIsShownAndNotQueued() {
    val a = feedScreen()
    // Marking the item done on the server makes the next accept come back refused.
    item(502).put("done", true)   // accepted on another device meanwhile
    tap(a.window.decorView, "Принять", "Новая задача")
    assertEquals("Уже обработано: Новая задача", ShadowToast.getTextOfLatestToast())
    // A refused act is dropped rather than kept for a retry.
    assertEquals(0, a.repo.queue.size)
  }

  @Test fun lostSessionIsDropped() {
    val a = feedScreen()
    Drive.backend.list("users").first { it.optString("id") == "u-manager" }.put("blocked", true)
    tap(a.window.decorView, "Принять", "Новая задача")   // the server's wipe flag
    assertFalse(a.repo.loggedIn()); assertTrue(a.onboarding)

    Drive.signedIn("u-boss")
    // Changing the token on the server leaves the device's saved token unknown, so the next
    // request gets a 401.
    Drive.backend.list("users").first { it.optString("id") == "u-boss" }.put("token", "tok-revoked")
    a.repo.queue.add("accept", JSONObject().put("notification_id", 502))   // queued under the lost session
    Sync.run(a); Drive.idle()   // 401
    assertFalse(a.repo.loggedIn())
    // After the 401, the queued act is discarded along with the session.
    assertEquals(0, a.repo.queue.size)
  }
}
