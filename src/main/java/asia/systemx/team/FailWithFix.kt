/*
 * Takes the fix object from Field.withFix, adds the reason and the pending photo count (for
 * example photos_pending 1), and sends status "fail" for the order through Field.status.
 */
package asia.systemx.team

import java.io.File

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class FailWithFix(private val activity: MainActivity, private val v: JSONObject, private val reason: Ref.ObjectRef<String>, private val photos: MutableList<File>) : Function1<JSONObject, Unit> {
    override fun invoke(fix: JSONObject) = Field.status(activity, v, "fail",
        fix.put("reason", reason.element).put("photos_pending", photos.size))
}
