package asia.systemx.team

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Renders a JSONArray of line objects into a monochrome raster for a 58/80 mm receipt printer. */
object Escpos {
  @Throws(IOException::class)
  fun render(lines: JSONArray, widthMm: Int): ByteArray {
    val px = if (widthMm >= 80) 576 else 384
    val bmp = bitmap(lines, px)
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x1B, 0x40))                            // ESC @: initialise
    val bytes = px / 8
    var y = 0
    while (y < bmp.height) {                                      // bands of up to 128 rows
      val t = minOf(128, bmp.height - y)
      out.write(byteArrayOf(0x1D, 0x76, 0x30, 0, (bytes % 256).toByte(), (bytes / 256).toByte(), (t % 256).toByte(), (t / 256).toByte()))
      // one bit per dot, most significant bit first; dark pixels are set
      for (row in y until y + t) for (x in 0 until bytes) {
        var b = 0
        for (bit in 0 until 8) if (Color.red(bmp.getPixel(x * 8 + bit, row)) < 128) b = b or (0x80 shr bit)
        out.write(b)
      }
      y += t
    }
    out.write(byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 1))          // ESC d 4: feed, GS V 1: cut
    return out.toByteArray()
  }

  /** Draws the lines in a monospace font onto a white bitmap of the given dot width. */
  fun bitmap(lines: JSONArray, px: Int): Bitmap {
    val font = if (px >= 576) 26f else 22f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = font; typeface = Typeface.MONOSPACE }
    val bold = Paint(paint).apply { typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) }
    val lineH = (font * 1.35f).toInt()
    val bmp = Bitmap.createBitmap(px, lines.length() * lineH + 16, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp); c.drawColor(Color.WHITE)
    repeat(lines.length()) { i ->
      val o = lines.optJSONObject(i) ?: return@repeat
      val p = if (o.optBoolean("bold")) bold else paint
      val t = fit(o.optString("text"), p, px.toFloat())
      val x = if (o.optString("align") == "center") (px - p.measureText(t)) / 2 else 0f
      c.drawText(t, x, (i + 1) * lineH - font * 0.3f, p)
    }
    return bmp
  }

  private fun fit(text: String, p: Paint, w: Float): String {
    if (p.measureText(text) <= w) return text
    var t = text
    while (t.isNotEmpty() && p.measureText(t + "…") > w) t = t.dropLast(1)
    return t + "…"
  }
}
