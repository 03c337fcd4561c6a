/*
 * A single Activity hosts every screen, rebuilding the whole view tree on each render() from a
 * string screen id, a JSONObject argument and a back stack of screen ids. All three live in fields
 * and are written to the saved-state bundle. Repo callbacks, back presses, incoming links and the
 * bottom menu all change that state and then call render(). The scanner, camera and permission
 * launchers work the same way: a one-shot callback is stored in a field just before launch and
 * read when the result arrives. The role from repo picks the home screen, the menu items, the
 * orientation lock and whether NFC reader mode is on.
 */
package asia.systemx.team

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import asia.systemx.core.net.Plural
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Edge
import asia.systemx.core.ui.NavItem
import asia.systemx.core.ui.Palette
import asia.systemx.core.ui.TextSize
import asia.systemx.core.ui.Ui
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
  lateinit var ui: Ui
  val repo: Repo by lazy { Repo.get(this) }

  // экран + стек (назад) + аргумент текущего экрана; состояние живёт в полях Activity
  private val stack = ArrayDeque<String>()
  /**
   * Stays empty until onCreate sets it. go() never pushes an empty id onto the stack.
   */
  var screen = ""
  /**
   * Replaced by go() and handle(), and in wide field mode by the first unfinished stop of the day.
   */
  var arg = JSONObject()
  /**
   * When true, render() draws only Onboarding, with no top bar, banner or bottom menu.
   */
  var onboarding = false
  // сканер: колбэк решает сам, что делать с сырым содержимым QR
  var scanned: ((String) -> Unit)? = null
  /**
   * A result without contents, such as a cancelled scan, never reaches the callback. The callback
   * is kept and not cleared after use.
   */
  val scan = registerForActivityResult(ScanContract()) { r -> r.contents?.let { scanned?.invoke(it) } }
  // доступ к геопозиции пришёл, а визит уже «поехал» — трекинг заводится сейчас
  val perms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
    // The granted/denied map is ignored. Tracking starts if any cached stop of today has status
    // "way", and the screen is redrawn either way.
    if (objs(repo.cached("field")?.optJSONArray("today")).any { it.optString("status") == "way" }) TrackService.start(this)
    render()
  }

  // камера — только наведи-и-снимай; снимок кладётся во FileProvider-файл
  private var shotFile: File? = null
  private var shot: ((File?) -> Unit)? = null
  private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
    val f = shotFile
    // A photo counts only if the launch reported success and the file is non-empty. Anything else
    // gives the callback null.
    shot?.invoke(if (ok && f != null && f.length() > 0) f else null)
    // Cleared so each launch answers its callback once.
    shot = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Called before super.onCreate so edge-to-edge is set up before any window content exists.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // телефон: только портрет, кроме поста · планшет — оба.
    if (!Edge.tablet(this) && repo.role() != "point")
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    applyTheme()
    // Repo may invoke these from other threads, so each hops to the UI thread before touching
    // views.
    repo.onChange = { runOnUiThread { render() } }
    repo.onToast = { msg -> runOnUiThread { ui.toast(msg) } }
    // wipe: обратно на вход, стек сбрасывается
    repo.onWipe = { runOnUiThread { onboarding = true; stack.clear(); render() } }
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        // Only the screen id is popped. When the stack is empty, the Activity finishes.
        if (stack.isNotEmpty()) { screen = stack.removeLast(); render() } else finish()
      }
    })

    if (!repo.loggedIn()) onboarding = true
    // Default screen; a restored state below overrides it.
    screen = home()
    if (savedInstanceState != null) {
      screen = savedInstanceState.getString("screen") ?: screen
      savedInstanceState.getString("arg")?.let { s ->
        arg = runCatching { JSONObject(s) }.getOrDefault(JSONObject())
      }
      savedInstanceState.getStringArrayList("stack")?.let { stack.clear(); stack.addAll(it) }
    }
    // Links are handled only on a fresh start, so a recreated Activity does not apply the same
    // link twice.
    if (savedInstanceState == null) handle(intent)
    render()
    // Background polling, the queue flush and sync start only for a logged-in user.
    if (repo.loggedIn()) {
      PollService.start(this)
      repo.flush()
      Sync.run(this)
    }
  }

  // состояние навигации (экран, аргумент, стек) переживает пересоздание
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString("screen", screen)
    outState.putString("arg", arg.toString())
    outState.putStringArrayList("stack", ArrayList(stack))
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Rebuilds the views so layout choices such as wide() follow the new size.
    render()
  }

  // новый интент в уже живую активность: разобрать и перерисовать
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handle(intent)
    render()
  }

  // результат голосового ввода (Voice)
  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Request code 41 is the one whose results go to Voice.
    if (requestCode == 41) Voice.onResult(this, resultCode, data)
  }
  // возврат в приложение: есть отложенный исход звонка — показать его
  override fun onResume() {
    super.onResume()
    if (Calls.pendingOutcome != null) Calls.showOutcome(this)
    if (repo.loggedIn() && repo.role() != "point") {
      // Reader mode runs only in the foreground, for logged-in non-post roles. The tag callback
      // arrives off the UI thread, and a tag is acted on only on the "rounds" screen, with the
      // "mf:" prefix stripped from the id CardUid.nfc produces. runCatching swallows adapter
      // errors.
      NfcAdapter.getDefaultAdapter(this)?.let { a ->
        runCatching { a.enableReaderMode(this, { tag ->
          runOnUiThread { if (screen == "rounds") Rounds.nfc(this, CardUid.nfc(tag.id).removePrefix("mf:")) }
        }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null) }
      }
    }
  }
  override fun onPause() {
    // Mirrors onResume and is run before super.onPause.
    NfcAdapter.getDefaultAdapter(this)?.let { a -> runCatching { a.disableReaderMode(this) } }
    super.onPause()
  }

  fun applyTheme() {
    val p = repo.profile()
    // A theme or text size stored on the device wins over the one in the profile.
    val pal = Palette.of(Session.prefs(this).getString("theme", null) ?: p.optString("theme"), this)
    // ui is replaced outright, so views built with the old one stay as they are until the next
    // render().
    ui = Ui(this, pal, TextSize.of(Session.prefs(this).getString("text_size", null) ?: p.optString("text_size")))
  }

  /** Показать корень и подкрасить системные панели под тему. */
  private fun show(root: View) {
    setContentView(root)
    Edge.bars(window, root, ui.pal.dark)
  }

  /** Широкий экран: рейс встаёт рядом с пунктом — в двух плитах. */
  private fun wide() = Edge.width(this) != Edge.Width.COMPACT && screen in setOf("field", "stop")

  private fun handle(i: Intent?) {
    // Without a data URI, an "open" extra jumps to that screen with a cleared stack. The method
    // returns in both cases.
    val u = i?.data ?: run { i?.getStringExtra("open")?.let { go(it, clear = true) }; return }
    if (u.scheme == "sxteam" && u.host == "login") {
      u.getQueryParameter("c")?.let { Onboarding.loginByCode(this, it) }
    } else if (u.scheme == "sxteam" && u.host == "create") {
      // ссылка на создание → голосовое с предзаполнением
      arg = JSONObject()
        .put("phone", u.getQueryParameter("phone") ?: "")
        .put("contact", u.getQueryParameter("contact") ?: "")
        .put("what", u.pathSegments.firstOrNull() ?: "")
      // arg is filled even when logged out, but navigation to voice happens only after login.
      if (repo.loggedIn()) go("voice", arg, clear = true)
    } else if (u.host == "app.teamhost.example" && u.path?.startsWith("/ts/") == true) {
      // ссылка отметки в табеле: /ts/<код>
      if (repo.loggedIn()) Tabel.markByCode(this, u.path!!.removePrefix("/ts/"))
    } else if (u.host == "teamhost.example" && u.path?.startsWith("/q/t.") == true) {
      // The "/q/" prefix alone is removed, so "/q/t.ab" gives "t.ab". A "/ts/ab" link gives "ab".
      if (repo.loggedIn()) Tabel.markByCode(this, u.path!!.removePrefix("/q/"))
    }
  }

  // домашний экран по роли: посту — пункт, остальным — день
  fun home() = if (repo.role() == "point") "point" else "today"

  // нижнее меню по роли; бейдж ленты — число непрочитанных из кэша
  fun nav(): List<NavItem> {
    val feed = repo.cached("feed")
    // Counts items that are neither read nor done. For example, items {read}, {done} and {} give a
    // badge of 1.
    var unread = 0; feed?.optJSONArray("items")?.let { a ->
      for (i in 0 until a.length()) if (!a.getJSONObject(i).optBoolean("read") &&
        !a.getJSONObject(i).optBoolean("done")) unread++
    }
    // Any role other than courier, point or boss gets the last menu.
    return when (repo.role()) {
      "courier" -> listOf(
        NavItem("today", "home", s(R.string.nav_today)),
        NavItem("field", "truck", s(R.string.nav_field)),
        NavItem("tabel", "clock", s(R.string.nav_tabel)),
        NavItem("prof", "user", s(R.string.nav_prof)))
      "point" -> listOf(
        NavItem("point", "store", s(R.string.nav_point)),
        NavItem("scan", "scan", s(R.string.nav_scan)),
        NavItem("printer", "print", s(R.string.nav_printer)),
        NavItem("prof", "gear", s(R.string.nav_device)))
      "boss" -> listOf(
        NavItem("today", "home", s(R.string.nav_today)),
        NavItem("feed", "bell", s(R.string.nav_feed), unread),
        NavItem("mods", "grid", s(R.string.nav_mods)),
        NavItem("prof", "user", s(R.string.nav_prof)))
      else -> listOf(
        NavItem("today", "home", s(R.string.nav_today)),
        NavItem("feed", "bell", s(R.string.nav_feed), unread),
        NavItem("calls", "phout", s(R.string.nav_calls)),
        NavItem("prof", "user", s(R.string.nav_prof)))
    }
  }

  fun s(id: Int, vararg a: Any): String = getString(id, *a)

  fun go(id: String, arg: JSONObject = JSONObject(), clear: Boolean = false) {
    // With clear, history is dropped. Otherwise the current screen is pushed only if it differs
    // from the target, so going to the same screen twice adds no entry. The argument is replaced
    // every time.
    if (clear) stack.clear() else if (screen.isNotEmpty() && screen != id) stack.addLast(screen)
    screen = id; this.arg = arg; render()
  }

  /**
   * Goes through the dispatcher so the callback from onCreate decides between popping and
   * finishing.
   */
  fun back() = onBackPressedDispatcher.onBackPressed()

  /** Полоса оффлайна: видно, что очередь жива и сколько осталось. */
  private fun banner(): View? {
    if (onboarding) return null
    val q = repo.queue.size
    // Hidden only when online with an empty queue. Offline with nothing queued shows offline_none.
    if (repo.online && q == 0) return null
    val text = if (q == 0) s(R.string.offline_none)
      else {
        // The three Russian plural forms go to Plural.ru. On a Kazakh default locale that result
        // is dropped for the single offline_qkk string.
        val ru = Plural.ru(q,
          s(R.string.offline_q1, q),
          s(R.string.offline_q2, q),
          s(R.string.offline_q5, q))
        if (Locale.getDefault().language == "kk") {
          s(R.string.offline_qkk, q)
        } else ru
      }
    return ui.offline(text)
  }

  // когда кэш обновлён — «обновлено HH:MM»
  fun updatedAt(key: String): String {
    val at = repo.cachedAt(key)
    // Zero means nothing cached, so the label is empty.
    if (at == 0L) return ""
    return s(R.string.updated_at,
      SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at)))
  }

  fun render() {
    // широкий режим (две панели) — контент шире
    val body = if (!onboarding && wide()) ui.content(Ui.MAX_PANES) else ui.content()
    if (onboarding) {
      Onboarding.render(this, body)
      show(ui.scaffold(null, null, body, null))
      return
    }
    // In wide mode the top bar always uses the field spec, even on the stop screen.
    val spec = Screens.spec(this, if (wide()) "field" else screen)
    if (wide()) {
      // первый незавершённый стоп дня — сразу рядом (не пустая правая панель)
      if (screen == "field") {
        // Overrides arg with the first stop whose status is neither done nor fail. For example,
        // statuses done, way, new select the "way" stop.
        val field = repo.cached("field")
        field?.optJSONArray("today")?.objs()
          ?.firstOrNull { it.optString("status") !in setOf("done", "fail") }
          ?.let { arg = it }
      }
      // две панели: рейс слева, пункт справа
      val left = ui.column().also { Screens.build(this, "field", it) }
      // Without an "id" in arg, the right pane stays an empty column.
      val right = ui.column(16, 0).also { c -> if (arg.has("id")) Screens.build(this, "stop", c) }
      body.addView(ui.panes(left, right))
    } else {
      Screens.build(this, screen, body)
    }
    val skin = spec.let { sp ->
      ui.topBar(
        sp.title,
        if (sp.back) ::back else null,
        if (sp.org) repo.profile().optString("org").takeIf { it.isNotEmpty() } else null,
        s(R.string.back))
    }
    // Stop and cash are sub-screens of the trip, so the field tab stays highlighted.
    val tab = if (screen == "stop" || screen == "cash") "field" else screen
    // Every bottom-menu tap resets the back stack.
    show(ui.scaffold(skin, banner(), body, ui.bottomNav(nav(), tab) { go(it, clear = true) }))
  }

  // кабинет открывается в Chrome Custom Tab по ссылке, выданной сервером
  fun openCabinet(path: String = "") {
    repo.async {
      // The server returns the URL to open. The request runs through repo.async, and only the tab
      // launch returns to the UI thread.
      val user = repo.api.call("POST", "/team/device/cabinet", JSONObject().put("path", path))
      val url = user.optString("url")
      runOnUiThread { CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url)) }
    }
  }

  // внешние ссылки — системному обработчику
  fun openUrl(url: String) {
    // If no app can open the link, the URL itself is shown as a toast.
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
      .onFailure { ui.toast(url) }
  }

  /** QR-сканер: подсказка над кадром, результат уходит в колбэк then. */
  fun scanQr(prompt: String, then: (String) -> Unit) {
    // Stored before launch so the result handler finds it.
    scanned = then
    scan.launch(
      ScanOptions()
        .setPrompt(prompt)
        .setBeepEnabled(false)
        .setOrientationLocked(false)
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE),
    )
  }

  // наводи-и-снимай штатной камерой: снимок → полный JPEG во FileProvider.
  fun takePhoto(then: (File?) -> Unit) {
    val dir = File(cacheDir, "shots").apply { mkdirs() }
    // The millisecond timestamp keeps each shot in its own file under the cache.
    val file = File(dir, "shot-${System.currentTimeMillis()}.jpg")
    shotFile = file
    shot = then
    runCatching {
      // The FileProvider authority is the package name plus ".files".
      val uri = FileProvider.getUriForFile(this, "${packageName}.files", file)
      camera.launch(uri)
    }.onFailure {
      // If getting the URI or launching throws, the callback is dropped and never called, and a
      // no-camera toast is shown.
      shot = null
      ui.toast(s(R.string.no_camera))
    }
  }

  fun section(body: LinearLayout, title: String) { body.addView(ui.section(title)) }
}
