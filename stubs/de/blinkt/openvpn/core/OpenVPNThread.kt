// Stand-in for OpenVPNThread of the OpenVPN for Android library (no registry here serves it):
// no native openvpn process runs here, so stopping reports the process as exiting.
package de.blinkt.openvpn.core

object OpenVPNThread {
    @JvmStatic
    fun stop() {
        VpnStatus.updateStateString("EXITING", "openvpn process stopped", ConnectionStatus.LEVEL_NOTCONNECTED)
    }
}
