/*
 * Camera button handler on the fail sheet: shoots a local photo tagged "door" for the order id
 * read from v, and FailPhotoCallback receives the result.
 */
package asia.systemx.team

import android.widget.TextView

import java.io.File

import org.json.JSONObject

internal class FailPhotoAction(private val activity: MainActivity, private val v: JSONObject, private val photos: MutableList<File>, private val photoState: TextView) : Function0<Unit> {
    override fun invoke() = Field.shootLocal(activity, v.optInt("id"), "door", FailPhotoCallback(photos, photoState, activity))
}
