/*
 * Keeps at most one WireGuard tunnel up through a GoBackend that is created on first use and
 * reused across starts. startTunnel reports connecting, takes down any tunnel already up, parses
 * the config text and raises the new tunnel. It then shows a notification and reports connected
 * with the interface's first address; any failure reports error instead. stopTunnel and a restart
 * share takeDown, which also cancels the notification, and both public methods are synchronized on
 * the object, so a start and a stop never interleave.
 */
package com.gardatec.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/**
 * Brings the WireGuard tunnel up and down through the WireGuard library's GoBackend, and reports its
 * status through GardaTecService.updateStatus. While the tunnel is up, a notification offers Disconnect.
 */
object WireGuardManager {
    private const val TAG = "WireGuardManager"
    private const val NOTIFICATION_ID = 2

    /**
     * GoBackend needs only a name from the tunnel; state changes are just logged.
     */
    private class GardaTecTunnel(private val name: String) : Tunnel {
        override fun getName() = name
        override fun onStateChange(newState: Tunnel.State) {
            FileLogger.log(TAG, "Tunnel $name is now $newState")
        }
    }

    private var backend: GoBackend? = null
    private var tunnel: GardaTecTunnel? = null

    @Synchronized
    fun startTunnel(context: Context, config: String, serverName: String) {
        GardaTecService.updateStatus(1, serverName, "", "")
        try {
            takeDown(context)
            val parsed = Config.parse(config.byteInputStream())
            // The application context is kept so that the long-lived backend holds no activity.
            val goBackend = backend ?: GoBackend(context.applicationContext).also { backend = it }
            val newTunnel = GardaTecTunnel(serverName)
            // tunnel is set only after setState succeeds, so a failed start leaves no tunnel for
            // stopTunnel to take down.
            goBackend.setState(newTunnel, Tunnel.State.UP, parsed)
            tunnel = newTunnel
            val ip = parsed.`interface`.addresses.first().address.hostAddress ?: ""
            showNotification(context, serverName)
            GardaTecService.updateStatus(2, serverName, ip, "")
        } catch (e: Exception) {
            FileLogger.log(TAG, "WireGuard start failed for $serverName: ${e.message}", e)
            GardaTecService.updateStatus(3, serverName, "", e.message ?: e.javaClass.simpleName)
        }
    }

    /** Brings an up tunnel down and reports idle; with none up, the status is left alone. */
    @Synchronized
    fun stopTunnel(context: Context) {
        if (takeDown(context)) {
            GardaTecService.updateStatus(0, "", "", "")
        }
    }

    private fun takeDown(context: Context): Boolean {
        // Clearing tunnel first means a second call returns false even if setState below throws.
        val current = tunnel ?: return false
        tunnel = null
        backend?.setState(current, Tunnel.State.DOWN, null)
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        return true
    }

    private fun showNotification(context: Context, serverName: String) {
        // The broadcast names WireGuardDisconnectReceiver explicitly, and FLAG_IMMUTABLE is
        // required for PendingIntents from Android 12.
        val disconnect = PendingIntent.getBroadcast(
            context, 0, Intent(context, WireGuardDisconnectReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val action = Notification.Action.Builder(
            Icon.createWithResource(context, android.R.drawable.ic_menu_close_clear_cancel), "Disconnect", disconnect
        ).build()
        val notification = GardaTecService.notificationBuilder(context, "wireguard", "WireGuard")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(serverName)
            .setContentText("WireGuard connected")
            .setOngoing(true)
            .addAction(action)
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
    }
}
