package asia.systemx.team

import android.app.Activity
import android.os.Bundle

/**
 * Отвечает на запрос проверки соответствия политике: применяет настройки киоска
 * и сразу возвращает RESULT_OK.
 */
class PolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result is OK even if kiosk setup does nothing, since no outcome is checked.
        Kiosk.apply(this)
        setResult(RESULT_OK)
        finish()
    }
}
