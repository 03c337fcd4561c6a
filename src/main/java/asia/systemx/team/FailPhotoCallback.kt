/*
 * Receives the camera result. A null file is ignored; otherwise the file joins photos and the
 * label shows the new count, for example 2 after a second shot.
 */
package asia.systemx.team

import android.widget.TextView

import java.io.File

internal class FailPhotoCallback(private val photos: MutableList<File>, private val photoState: TextView, private val activity: MainActivity) : Function1<File?, Unit> {
    override fun invoke(f: File?) {
        if (f != null) {
            photos += f
            photoState.text = activity.s(R.string.photo_n, photos.size)
        }
    }
}
