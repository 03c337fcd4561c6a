package asia.systemx.team

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Выбор режима провизионирования: если полностью управляемое устройство разрешено
 * (или список режимов не передан) — выбираем его, иначе отказываемся.
 */
class ProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no list passed, fully managed mode is assumed allowed.
        val allowed = intent.getIntegerArrayListExtra(
            "android.app.extra.PROVISIONING_ALLOWED_PROVISIONING_MODES")
        // 1 = PROVISIONING_MODE_FULLY_MANAGED_DEVICE
        if (allowed == null || allowed.contains(1)) {
            // Returning mode 1 picks the fully managed device mode.
            setResult(RESULT_OK, Intent().putExtra("android.app.extra.PROVISIONING_MODE", 1))
        } else {
            setResult(RESULT_CANCELED)   // полностью управляемый режим не разрешён
        }
        finish()
    }
}
