// skeleton
package asia.systemx.team

import android.location.Location
import android.view.View
import android.widget.LinearLayout
import java.io.File
import org.json.JSONObject

object Field {
  val REASONS = listOf("absent" to R.string.r_absent)
  val CLOSED = setOf("done", "fail")
  fun render(a: MainActivity, body: LinearLayout) = Unit
  fun stop(a: MainActivity, body: LinearLayout) = Unit
  fun cash(a: MainActivity, body: LinearLayout) = Unit
  fun status(a: MainActivity, v: JSONObject, to: String, extra: JSONObject = JSONObject()) = Unit
  fun leave(a: MainActivity, v: JSONObject) = Unit
  fun done(a: MainActivity, v: JSONObject) = Unit
  fun fail(a: MainActivity, v: JSONObject) = Unit
  fun withFix(a: MainActivity, then: (JSONObject) -> Unit) = Unit
  fun row(a: MainActivity, v: JSONObject, index: Int, drag: View?): View = View(a)
  fun dragList(a: MainActivity, rest: List<JSONObject>, first: JSONObject): View = View(a)
  fun optimize(a: MainActivity) = Unit
  fun shootLocal(a: MainActivity, visitId: Int, kind: String, then: (File?) -> Unit) = Unit
  fun shrink(file: File): ByteArray = file.readBytes()
  fun patchCache(a: MainActivity, v: JSONObject, to: String, extra: JSONObject) = Unit
  fun nowIso(): String = ""
  fun where(a: MainActivity): Location? = null
  fun quickSums(amount: Long, from: Long): List<Long> = emptyList()
  fun cashQr(a: MainActivity) = Unit
}
