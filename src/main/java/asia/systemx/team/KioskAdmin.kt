package asia.systemx.team

import android.app.admin.DeviceAdminReceiver

/** receiver ของ "Device Owner" ที่ตั้งด้วย adb */
class KioskAdmin : DeviceAdminReceiver()
