/*
 * Camera callback for photos: each returned file is appended to the shared list and the status
 * shows the new count; a null result changes nothing.
 */
package asia.systemx.team

import android.widget.TextView
import java.io.File

class PhotoShoot(
    private val activity: MainActivity,
    private val id: Int,
    private val photos: MutableList<File>,
    private val photoState: TextView,
) : () -> Unit {
    override fun invoke() {
        Field.shootLocal(activity, id, "photo") { file ->
            file?.let {
                photos.add(it)
                photoState.text = activity.s(R.string.photo_n, photos.size)
            }
        }
    }
}
