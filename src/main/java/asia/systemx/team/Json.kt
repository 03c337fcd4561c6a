package asia.systemx.team

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Сумма в тиынах → «12 345 ₸» (копейки — только когда есть). */
fun money(minor: Long): String {
  // The sign is taken off here and put back as "−", so -123456 gives "−1 234,56 ₸" (digits
  // grouped) and 12300 gives "123 ₸".
  val abs = Math.abs(minor)
  val whole = String.format(Locale("ru"), "%,d", abs / 100)
  val frac = if (abs % 100 != 0L) String.format(Locale("ru"), ",%02d", abs % 100) else ""
  return (if (minor < 0) "−" else "") + whole + frac + " ₸"
}

/** Объекты JSON-массива списком; нет массива — пустой список. */
fun objs(arr: JSONArray?): List<JSONObject> =
  if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

/**
 * Without a distinct JVM name, this and objs(JSONArray?) would compile to the same static method
 * signature.
 */
@JvmName("objsOf")
fun JSONArray?.objs(): List<JSONObject> = objs(this)
