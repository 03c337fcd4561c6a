package asia.systemx.team

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the backend stand-in, then TeamApp and MainActivity in
 * Robolectric, opened by the deep link -Dstart.link=… when given (e.g. sxteam://login?c=CODE), lets
 * the sign-in QR scanner read -Dstart.scan=… when given, taps the views showing the texts of
 * -Dstart.taps="text1;text2" in order, prints what the screen shows after each step and saves the
 * last screen as target/screen.png. A tap that opens another activity of this app (the stand) goes on
 * there: the next taps, the printout and the picture are that activity's; so does one after which the
 * host recreated the activity (the language switch). Runs only with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
  @Test fun start() {
    println("backend stand-in: ${Drive.backend.base}")
    val link = System.getProperty("start.link").orEmpty()
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    // Without a link the activity starts with a plain intent.
    if (link.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
    val a = Drive.launch(intent)
    Drive.idle(); show(a, link.ifEmpty { "start" })
    // -Dstart.scan=…: what the QR scanner reads when the sign-in screen opens it (sxteam://pair?c=…)
    System.getProperty("start.scan")?.let {
      // The scan button is tapped, then the text is handed straight to the scanner's callback.
      Drive.click(a, a.s(R.string.ob_scan)); a.scanned?.invoke(it); Drive.idle(); show(a, "scan: $it")
    }
    var shown: Activity = a
    // Blank entries are skipped, so a trailing ";" is harmless.
    System.getProperty("start.taps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
      Drive.click(shown, it); Drive.idle()
      // A destroyed activity was recreated by the host, and the newest live one replaces it.
      if (shown.isDestroyed) shown = (RuntimeEnvironment.getApplication() as TestTeamApp).live.last()
      // Robolectric only records started activities, so one this app started is built and set up
      // here.
      opened()?.let { i -> shown = Robolectric.buildActivity(Class.forName(i.component!!.className)
        .asSubclass(Activity::class.java), i).setup().get(); Drive.idle() }
      show(shown, "tap: $it")
    }
    val v = shown.window.decorView
    // The decor view is drawn at its laid-out size.
    val png = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    File("target/screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screen saved: target/screen.png")
  }

  /** The last activity of this app's own that the app started since the last look (Robolectric records them). */
  private fun opened(): Intent? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
    .lastOrNull { it.component?.className?.startsWith("asia.systemx.team.") == true }

  private fun show(a: Activity, step: String) {
    println("── $step ──")
    Drive.texts(a).forEach { println("  $it") }
  }
}
