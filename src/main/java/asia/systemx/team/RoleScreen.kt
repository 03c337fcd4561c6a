package asia.systemx.team

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import asia.systemx.core.ui.Ui
import org.json.JSONObject

/** Экран роли: периодически подгружает данные через Repo и перерисовывается,
 *  если idle(). */
abstract class RoleScreen(protected val a: StandActivity, protected val ui: Ui,
                          protected val redraw: () -> Unit) {
    protected val main = Handler(Looper.getMainLooper())
    protected var data: JSONObject? = null
    /** номер запуска: загрузка прежнего запуска (до stop) следующую не ставит */
    private var run = 0
    abstract val key: String
    abstract val path: String
    open val every = 10_000L
    /** можно ли перерисовать сейчас без потери состояния ввода пользователя */
    open fun idle() = true
    abstract fun render(body: LinearLayout)

    /**
     * Cached data is available for the first render before the network load finishes.
     */
    fun start() { data = Repo.get(a).cached(key); tick(++run) }
    private fun tick(n: Int) {
        Repo.get(a).async {
            val d = Repo.get(a).load(key, path)
            if (d != null) a.runOnUiThread {
                data = d
                // Data is always replaced, but redraw waits until idle() so user input is not
                // lost.
                if (idle()) redraw()
            }
            // The next load is scheduled only after this one finishes, even when it returns null.
            // The interval therefore runs from completion; it runs only while this start is the
            // current one (not stopped since).
            main.postDelayed({ if (n == run) tick(n) }, every)
        }
    }
    /**
     * This clears every callback on the shared handler, including a subclass's pending reset.
     */
    fun stop() { run++; main.removeCallbacksAndMessages(null) }

    /** действие, затем then() и перезагрузка данных с перерисовкой */
    protected fun act(kind: String, p: JSONObject, then: (() -> Unit)? = null) {
        Repo.get(a).act(kind, p) { _ ->
            a.runOnUiThread {
                then?.invoke()
                Repo.get(a).async {
                    val d = Repo.get(a).load(key, path)
                    // After an action, the screen redraws even when idle() is false.
                    if (d != null) a.runOnUiThread { data = d; redraw() }
                }
            }
        }
    }
}
