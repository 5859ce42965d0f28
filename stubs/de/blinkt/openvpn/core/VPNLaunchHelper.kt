// Stand-in for VPNLaunchHelper of the OpenVPN for Android library (no registry here serves it):
// starts OpenVPNService for a profile.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import android.os.Build
import de.blinkt.openvpn.VpnProfile

object VPNLaunchHelper {
    @JvmStatic
    fun startOpenVpn(profile: VpnProfile, context: Context) {
        val intent = Intent(context, OpenVPNService::class.java)
            .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.mUuid.toString())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
