/*
 * Collects a finger-drawn signature as one Path. Each touch-down starts a new subpath and counts a
 * stroke, which is how empty() knows whether anything was drawn; png() draws the same path onto a
 * fresh transparent bitmap of the view's size.
 */
package asia.systemx.team

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

/** Подпись клиента пальцем: штрихи цветом inkColor, результат — PNG. */
class SignaturePad(ctx: Context, inkColor: Int) : View(ctx) {
  private val path = Path()
  /**
   * Counts touch-downs only; clear() sets it back to zero.
   */
  private var strokes = 0
  private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    // 2.5 dp turned into pixels, so strokes look equally thick on any screen density.
    color = inkColor; style = Paint.Style.STROKE; strokeWidth = 2.5f * ctx.resources.displayMetrics.density
    strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(e: MotionEvent): Boolean {
    when (e.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // пока ведём штрих, прокрутка листа не перехватывает палец
        parent?.requestDisallowInterceptTouchEvent(true)
        path.moveTo(e.x, e.y); strokes++
      }
      MotionEvent.ACTION_MOVE -> path.lineTo(e.x, e.y)
      // The lift point closes the stroke.
      MotionEvent.ACTION_UP -> path.lineTo(e.x, e.y)
    }
    invalidate()
    // Returning true keeps the move and up events of the gesture coming to this view.
    return true
  }

  override fun onDraw(c: Canvas) { super.onDraw(c); c.drawPath(path, ink) }

  fun clear() { path.reset(); strokes = 0; invalidate() }

  fun empty(): Boolean = strokes == 0

  fun png(): ByteArray {
    // A view that has not been laid out has size 0, so each side is raised to at least 1 pixel.
    val bmp = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    Canvas(bmp).drawPath(path, ink)
    return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
  }
}
