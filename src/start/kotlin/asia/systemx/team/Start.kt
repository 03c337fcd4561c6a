package asia.systemx.team

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.robolectric.RuntimeEnvironment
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
 * last screen as target/screen.png. Runs only with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
  @Test fun start() {
    println("backend stand-in: ${Drive.backend.base}")
    val link = System.getProperty("start.link").orEmpty()
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    if (link.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
    val a = Drive.launch(intent)
    Drive.idle(); show(a, link.ifEmpty { "start" })
    // -Dstart.scan=…: what the QR scanner reads when the sign-in screen opens it (sxteam://pair?c=…)
    System.getProperty("start.scan")?.let {
      Drive.click(a, a.s(R.string.ob_scan)); a.scanned?.invoke(it); Drive.idle(); show(a, "scan: $it")
    }
    System.getProperty("start.taps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
      Drive.click(a, it); Drive.idle(); show(a, "tap: $it")
    }
    val v = a.window.decorView
    val png = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    File("target/screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screen saved: target/screen.png")
  }

  private fun show(a: MainActivity, step: String) {
    println("── $step ──")
    Drive.texts(a).forEach { println("  $it") }
  }
}
