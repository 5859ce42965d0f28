/*
 * Runs a VPN service that, on a start intent, posts a foreground notification and reports
 * connecting. A worker thread then resolves the server and, except in the proxy and ssh-proxy
 * modes, establishes a tunnel interface with per-app rules before reporting connected or error.
 * Every status change goes out as a VPN_STATUS broadcast limited to this package and is kept in
 * lastStatus, so a QUERY_STATUS broadcast can be answered with the latest status, or with idle
 * when none exists. A STOP action, a null intent or a revoke closes the interface, reports idle
 * and stops the service.
 */
package com.gardatec.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * The app's VPN service for the proxy modes and every mode other than OpenVPN and WireGuard.
 * It reports its status as VPN_STATUS broadcasts, which MainActivity hands to updateStatus.
 * The packet engine that would carry the traffic through the interface is not part of this code.
 */
class GardaTecService : VpnService() {

    companion object {
        private const val TAG = "GardaTecService"
        private const val NOTIFICATION_ID = 1

        /**
         * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
         * a newer service's reference is kept.
         */
        @Volatile var instance: GardaTecService? = null

        // The app's current status, read by the UI core: 0 idle, 1 connecting, 2 connected, 3 error
        @Volatile @JvmStatic var currentState = 0
        @Volatile @JvmStatic var currentServer = ""
        @Volatile @JvmStatic var currentIp = ""
        @Volatile @JvmStatic var currentError = ""

        /**
         * Overwrites all four status fields and logs them; callers pass empty strings for values
         * that do not apply, e.g. updateStatus(0, "", "", "") for idle.
         */
        @JvmStatic
        fun updateStatus(state: Int, server: String, ip: String, error: String) {
            currentState = state
            currentServer = server
            currentIp = ip
            currentError = error
            FileLogger.log(TAG, "Status: state=$state server=$server ip=$ip error=$error")
        }

        /** A notification builder on its own channel, created when needed. */
        @Suppress("DEPRECATION")
        fun notificationBuilder(context: Context, channelId: String, channelName: String): Notification.Builder {
            // Notification channels exist only from Android O (API 26); below that the builder has
            // no channel and channelId and channelName are ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Notification.Builder(context)
            // Creating a channel whose id already exists does not make a second channel, so this
            // runs on every call; if the manager is unavailable, the safe call skips creation.
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW))
            return Notification.Builder(context, channelId)
        }
    }

    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * The last reported status intent, replayed by queryReceiver; null until report has run once.
     */
    private var lastStatus: Intent? = null

    private val queryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Answers with a fresh broadcast of the last status, so a listener that missed earlier
            // reports learns the current state, as the resume check in GardaTecServiceTest relies
            // on.
            sendBroadcast(lastStatus ?: statusIntent(0, "", "", ""))
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val filter = IntentFilter("com.gardatec.android.QUERY_STATUS")
        // From Android 13 (API 33) a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits QUERY_STATUS senders to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(queryReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(queryReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is handled like STOP, so the service never starts connecting without a
        // server.
        if (intent == null || intent.action == "STOP") {
            disconnect()
            return START_NOT_STICKY
        }
        val server = intent.getStringExtra("server") ?: ""
        val mode = intent.getStringExtra("mode") ?: ""
        // The display name falls back to the server string, e.g. serverName "" with server
        // "localhost" shows and reports "localhost".
        val name = (intent.getStringExtra("serverName") ?: "").ifEmpty { server }
        val notification = notificationBuilder(this, "gardatec_vpn", getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(name)
            .setOngoing(true)
            .build()
        // The service enters the foreground before the worker thread starts, so no connecting work
        // runs ahead of it.
        startForeground(NOTIFICATION_ID, notification)
        report(1, name, "", "")
        // Connecting runs off the main thread because the host lookup in connect is a blocking
        // network call.
        thread(name = "GardaTecConnect") { connect(server, mode, name) }
        return START_NOT_STICKY
    }

    private fun connect(server: String, mode: String, name: String) {
        try {
            val ip = InetAddress.getByName(server.substringBefore(':')).hostAddress ?: ""
            // The proxy modes, compared without case, skip the tunnel interface and report
            // connected as soon as the host resolves.
            if (!mode.equals("proxy", ignoreCase = true) && !mode.equals("ssh-proxy", ignoreCase = true)) {
                val builder = Builder()
                    .setSession(name)
                    .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                // Per-app rules as saved by jniSetPerAppProxyConfig: "bypass" excludes the listed apps,
                // any other mode routes only them.
                val prefs = getSharedPreferences("gardatec_prefs", Context.MODE_PRIVATE)
                val packages = prefs.getStringSet("per_app_packages", emptySet<String>()) ?: emptySet()
                // Rules apply only when enabled and the set is non-empty; an empty set adds no
                // rule of either kind.
                if (prefs.getBoolean("per_app_enabled", false) && packages.isNotEmpty()) {
                    // A missing mode counts as bypass; any other stored value, such as "tunnel",
                    // takes the allowed-apps branch.
                    val bypass = prefs.getString("per_app_mode", "bypass") == "bypass"
                    for (pkg in packages) {
                        try {
                            // VpnService.Builder does not allow allowed and disallowed lists on
                            // one builder; here each builder only gets one kind.
                            if (bypass) builder.addDisallowedApplication(pkg) else builder.addAllowedApplication(pkg)
                        } catch (e: PackageManager.NameNotFoundException) {
                            // A package that is not installed is logged and skipped, so one stale
                            // entry does not fail the connection.
                            FileLogger.log(TAG, "Per-app rule skipped, not installed: $pkg")
                        }
                    }
                }
                // establish returns null when the app lacks VPN permission; that becomes an error
                // report through the catch.
                val established = builder.establish() ?: throw IllegalStateException("VPN interface could not be established")
                // An interface from an earlier start is closed only after the new one exists, so a
                // failed establish leaves the old one in place.
                vpnInterface?.close()
                vpnInterface = established
            }
            report(2, name, ip, "")
        } catch (e: Exception) {
            FileLogger.log(TAG, "Connect failed for $name: ${e.message}", e)
            // The error text falls back to the exception's class name when it has no message.
            report(3, name, "", e.message ?: e.javaClass.simpleName)
        }
    }

    private fun disconnect() {
        closeInterface()
        report(0, "", "", "")
        // Removes the foreground notification before stopSelf ends the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeInterface() {
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            FileLogger.log(TAG, "Closing the VPN interface failed: ${e.message}")
        }
        vpnInterface = null
    }

    /**
     * setPackage keeps the status broadcast inside this app.
     */
    private fun statusIntent(state: Int, server: String, ip: String, error: String) =
        Intent("com.gardatec.android.VPN_STATUS").setPackage(packageName)
            .putExtra("stateCode", state)
            .putExtra("server", server)
            .putExtra("ip", ip)
            .putExtra("error", error)

    private fun report(state: Int, server: String, ip: String, error: String) {
        val intent = statusIntent(state, server, ip, error)
        lastStatus = intent
        sendBroadcast(intent)
    }

    /**
     * Called when the system takes the VPN away from this app; the service tears down as if
     * stopped.
     */
    override fun onRevoke() {
        disconnect()
    }

    override fun onDestroy() {
        try {
            // Unregistering is wrapped so that a failure here cannot keep the interface from being
            // closed below.
            unregisterReceiver(queryReceiver)
        } catch (e: Exception) {
            // ignore
        }
        closeInterface()
        if (instance === this) instance = null
        super.onDestroy()
    }
}
