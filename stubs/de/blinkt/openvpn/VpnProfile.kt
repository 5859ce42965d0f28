// Stand-in for VpnProfile of the OpenVPN for Android library (no registry here serves it):
// the profile fields the app reads and writes, and the profile check.
package de.blinkt.openvpn

import android.content.Context
import java.util.UUID

class VpnProfile(var mName: String) {
    companion object {
        const val TYPE_CERTIFICATES = 0
        const val TYPE_USERPASS = 3
        const val TYPE_USERPASS_CERTIFICATES = 5
    }

    val mUuid: UUID = UUID.randomUUID()
    var mServerName = ""
    var mServerPort = "1194"
    var mUseUdp = true
    var mUsername: String? = null
    var mPassword: String? = null
    var mProfileCreator: String? = null
    var mClientCertFilename: String? = null
    var mClientKeyFilename: String? = null
    var mAuthenticationType = TYPE_CERTIFICATES
    var mCheckRemoteCN = false
    // 0: no name given to verify; 1: the whole subject, 2: the name, 3: a name prefix
    var mX509AuthType = 0
    var mAllowedAppsVpn = HashSet<String>()
    var mAllowedAppsVpnAreDisallowed = true

    fun usesUserPass() = mAuthenticationType == TYPE_USERPASS || mAuthenticationType == TYPE_USERPASS_CERTIFICATES

    /** Returns R.string.no_error_found, or the id of the string that names what the auth type lacks. */
    fun checkProfile(context: Context): Int {
        if (usesUserPass() && mUsername.isNullOrEmpty()) return R.string.missing_username
        if (mAuthenticationType != TYPE_USERPASS &&
            (mClientCertFilename.isNullOrEmpty() || mClientKeyFilename.isNullOrEmpty())
        ) return R.string.missing_certificate
        return R.string.no_error_found
    }
}
