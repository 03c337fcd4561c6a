package asia.systemx.team

import java.io.File

// снимок сжимаем, исходный файл удаляем, результат кладём в очередь фото
internal class FieldShootLocal(
    private val then: (File?) -> Unit, private val a: MainActivity,
    private val visitId: Int, private val kind: String,
) : (File?) -> Unit {
        /**
         * A null file means no shot was taken; then still gets called with null, so the caller
         * always hears back.
         */
        override fun invoke(file: File?) {
            if (file == null) { then(null); return }
            val jpeg = Field.shrink(file)
            // The original is deleted only after shrink returns.
            file.delete()
            then(Photos.keep(a, visitId, jpeg, kind))
        }
    }
