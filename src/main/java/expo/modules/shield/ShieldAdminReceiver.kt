package expo.modules.shield

import android.app.admin.DeviceAdminReceiver

/** Device admin held only so the app can't be uninstalled quietly. */
class ShieldAdminReceiver : DeviceAdminReceiver()
