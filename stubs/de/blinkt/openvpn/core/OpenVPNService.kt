// Stand-in for OpenVPNService of the OpenVPN for Android library (no registry here serves it).
// The native openvpn engine is not rebuilt: started for a profile, this service reports the start, then
// a connection, or an auth failure when user/password auth lacks either; DISCONNECT_VPN ends it.
package de.blinkt.openvpn.core

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * The library's OpenVPNService is a VpnService, but this stub is a plain Service that opens no
 * tunnel interface.
 */
class OpenVPNService : Service() {
    companion object {
        const val DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN"
        const val EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID"
        private const val CHANNEL_ID = "openvpn_bg"
        private const val NOTIFICATION_ID = 3
        private var notificationActivityClass: Class<out Activity>? = null

        @JvmStatic
        fun setNotificationActivityClass(activityClass: Class<out Activity>) {
            notificationActivityClass = activityClass
        }
    }

    /**
     * The library returns its binder for its START_SERVICE action, but this stub returns none for
     * any intent.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = ProfileManager.get(intent?.getStringExtra(EXTRA_PROFILE_UUID))
        if (intent?.action == DISCONNECT_VPN || profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "No process running", ConnectionStatus.LEVEL_NOTCONNECTED)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, notification(profile.mName))
        val proto = if (profile.mUseUdp) "udp" else "tcp"
        VpnStatus.updateStateString("CONNECTING", "${profile.mServerName}:${profile.mServerPort} ($proto)", ConnectionStatus.LEVEL_START)
        if (profile.usesUserPass() && (profile.mUsername.isNullOrEmpty() || profile.mPassword.isNullOrEmpty())) {
            VpnStatus.updateStateString("AUTH_FAILED", "Authentication failed: no username or password", ConnectionStatus.LEVEL_AUTH_FAILED)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            VpnStatus.updateStateString("CONNECTED", "Connected to ${profile.mServerName}", ConnectionStatus.LEVEL_CONNECTED)
            VpnStatus.setConnectedVPN(profile.mUuid.toString())
        }
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun notification(name: String): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "OpenVPN", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        notificationActivityClass?.let {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, it), PendingIntent.FLAG_IMMUTABLE))
        }
        return builder.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle(name).setOngoing(true).build()
    }
}
