/*
 * Handles the notification's disconnect broadcast by logging the request and stopping the
 * WireGuard tunnel; a null context skips both.
 */
package com.gardatec.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WireGuardDisconnectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val ctx = context ?: return
        FileLogger.log("WireGuardDisconnectReceiver", "Disconnect requested via notification")
        WireGuardManager.stopTunnel(ctx)
    }
}
