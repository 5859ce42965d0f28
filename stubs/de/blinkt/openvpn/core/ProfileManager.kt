// Stand-in for ProfileManager of the OpenVPN for Android library (no registry here serves it):
// keeps the temporary profile that is launched next.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

object ProfileManager {
    @Volatile private var temporaryProfile: VpnProfile? = null

    @JvmStatic
    fun setTemporaryProfile(context: Context, profile: VpnProfile) { temporaryProfile = profile }

    @JvmStatic
    fun get(uuid: String?): VpnProfile? = temporaryProfile?.takeIf { it.mUuid.toString() == uuid }
}
