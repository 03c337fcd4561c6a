package asia.systemx.team

/**
 * Защита пина от подбора: по умолчанию 5 ошибок подряд по одному аккаунту — блок на 5 минут.
 */
class PinGuard(private val max: Int = 5, private val lockMs: Long = 300_000) {
    private val fails = mutableMapOf<Int, Int>()
    private val locks = mutableMapOf<Int, Long>()

    /** заблокирован ли аккаунт сейчас */
    fun locked(id: Int, now: Long): Boolean = (locks[id] ?: 0L) > now

    /** верный пин — сбрасываем счётчик ошибок и блок */
    fun ok(id: Int) { fails.remove(id); locks.remove(id) }

    /** ошибка: true — только что ушли в блок */
    fun bad(id: Int, now: Long): Boolean {
        // Example with max 5: the fifth consecutive error locks the account until now plus lockMs,
        // and the counter starts over.
        val bad = (fails[id] ?: 0) + 1
        if (bad < max) { fails[id] = bad; return false }
        fails.remove(id)
        locks[id] = now + lockMs
        return true
    }
}
