/*
 * Lets native Rust code control VPN tunnels from a Tauri activity: the JNI-annotated companion
 * functions list apps, set per-app proxy rules, open URLs, and start or stop a tunnel. Starting
 * routes by mode: WireGuard goes to WireGuardManager, OpenVPN config text is parsed and launched
 * through the bundled OpenVPN library, and every other mode is handed to GardaTecService as intent
 * extras. When the system VPN consent dialog is needed, the request is parked in one of three
 * pending fields and resumed in onActivityResult. The mutable currentVpnMode decides which of two
 * status sources may forward updates to GardaTecService.updateStatus: the OpenVPN state listener
 * or the VPN_STATUS broadcast receiver. currentActivity is set in onCreate and cleared in
 * onDestroy; when it is null, JNI starts use the context-only path.
 */
package com.gardatec.android

import annotations.JniExport

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.webkit.WebView

import androidx.activity.enableEdgeToEdge

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.LogItem
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.StringReader
import java.util.concurrent.Executors
import kotlin.system.exitProcess

/**
 * Owns the interactive VPN start flow while it is alive: it can show the consent dialog, remembers
 * what to launch afterwards, and filters status updates by the active mode.
 */
class MainActivity : TauriActivity() {

    companion object {
        /**
         * Static handle to the live activity, used by jniStartVpn to choose the activity path.
         * onDestroy clears it only if it still points to the instance being destroyed, so a newer
         * activity created before the old one is destroyed keeps its registration.
         */
        var currentActivity: MainActivity? = null
        private const val TAG = "MainActivity"
        /**
         * onActivityResult resumes a pending launch for 1024 and only logs the result for 1025;
         * NOTIFICATION_PERMISSION_REQUEST is passed to requestPermissions.
         */
        private const val VPN_PERMISSION_REQUEST = 1024
        private const val VPN_PERMISSION_STARTUP = 1025
        private const val NOTIFICATION_PERMISSION_REQUEST = 1026

        /**
         * Returns the installed app list from AppListHelper.
         */
        @JniExport
        @JvmStatic
        fun jniGetInstalledApps(context: Context): String {
            return AppListHelper.getInstalledApps(context)
        }

        /**
         * Returns the current per-app proxy configuration.
         */
        @JniExport
        @JvmStatic
        fun jniGetPerAppProxyConfig(context: Context): String {
            return AppListHelper.getPerAppProxyConfig(context)
        }

        /**
         * Opens a URL in the device's default browser.
         */
        @JniExport
        @JvmStatic
        fun jniOpenUrl(context: Context, url: String) {
            try {
                FileLogger.log(TAG, "jniOpenUrl: opening in default browser: $url")
                // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an activity,
                // such as an application context, and startActivity from such a context throws
                // without it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } catch (e: Throwable) {
                FileLogger.log(TAG, "jniOpenUrl error: ${e.message}")
            }
        }

        /**
         * Enables or disables per-app proxy and sets its mode and packages.
         */
        @JniExport
        @JvmStatic
        fun jniSetPerAppProxyConfig(
            context: Context,
            enabled: Boolean,
            mode: String,
            packagesJson: String
        ): Boolean {
            return AppListHelper.setPerAppProxyConfig(context, enabled, mode, packagesJson)
        }

        /**
         * Start VPN service from Rust via JNI callback.
         * Falls back to a background start when no activity is available.
         */
        @JniExport
        @JvmStatic
        fun jniStartVpn(
            context: Context,
            server: String,
            user: String,
            pass: String,
            psk: String,
            mode: String,
            config: String,
            serverName: String = ""
        ) {
            // The activity path is preferred because only it can show the VpnService consent
            // dialog; the fallback below never calls VpnService.prepare, so it cannot ask the user
            // for VPN permission.
            FileLogger.log(TAG, "jniStartVpn called from Rust! context=${context.javaClass.name} serverName=$serverName mode=$mode")
            // Read once into a local, so the null check and the call use the same instance even if
            // onDestroy clears the field in between.
            val activity = currentActivity
            if (activity != null) {
                activity.startVpnService(server, user, pass, psk, mode, config, serverName)
            } else {
                FileLogger.log(TAG, "currentActivity is null! Falling back to background start.")
                // GardaTecService and OpenVPN are stopped first, so only one tunnel runs. The
                // display name falls back to the server address when serverName is empty.
                if (mode.equals("openvpn", ignoreCase = true)) {
                    stopOpenVpn(context)
                    val stopIntent = Intent(context, GardaTecService::class.java)
                    stopIntent.action = "STOP"
                    context.startService(stopIntent)
                    try {
                        val name = if (serverName.isNotEmpty()) serverName else server
                        startOpenVpnDirectly(context, config, name, user, pass)
                    } catch (e: Throwable) {
                        FileLogger.log(TAG, "Failed to start OpenVPN from context: ${e.message}", e)
                    }
                } else if (mode.equals("wireguard", ignoreCase = true)) {
                    stopOpenVpn(context)
                    val stopIntent = Intent(context, GardaTecService::class.java)
                    stopIntent.action = "STOP"
                    context.startService(stopIntent)
                    val name = if (serverName.isNotEmpty()) serverName else server
                    WireGuardManager.startTunnel(context, config, name)
                } else {
                    // For other modes only OpenVPN is stopped, and GardaTecService is started with
                    // the full parameters. On API 26 and later this must be a foreground start.
                    stopOpenVpn(context)
                    // GardaTecService gets the whole request through these seven extras;
                    // startVpnService builds an intent with the same keys.
                    val intent = Intent(context, GardaTecService::class.java).apply {
                        putExtra("server", server)
                        putExtra("user", user)
                        putExtra("pass", pass)
                        putExtra("psk", psk)
                        putExtra("mode", mode)
                        putExtra("config", config)
                        putExtra("serverName", serverName)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                }
            }
        }

        /**
         * Stop VPN service from Rust via JNI callback.
         */
        @JniExport
        @JvmStatic
        fun jniStopVpn(context: Context) {
            // Stops all three kinds of tunnel without checking which one runs: OpenVPN, WireGuard,
            // and GardaTecService through its STOP action. It does not touch the activity's
            // currentVpnMode, so the status listener and receiver keep filtering by the last
            // started mode.
            FileLogger.log(TAG, "jniStopVpn called from Rust!")
            stopOpenVpn(context)
            WireGuardManager.stopTunnel(context)
            val intent = Intent(context, GardaTecService::class.java)
            intent.action = "STOP"
            context.startService(intent)
        }

        /**
         * Start OpenVPN client by parsing config text directly.
         *
         * The profile is parsed, adjusted and launched via VPNLaunchHelper.
         */
        @Throws(ConfigParser.ConfigParseError::class, IOException::class)
        @JvmStatic
        fun startOpenVpnDirectly(context: Context, config: String, serverName: String, user: String, pass: String) {
            // The config is parsed from memory. Parse errors surface as ConfigParseError and, like
            // IO errors, propagate to the caller, since this method does not catch them.
            val cp = ConfigParser()
            cp.parseConfig(StringReader(config))
            val profile: VpnProfile = cp.convertProfile()

            // Non-empty user and pass override values parsed from the config; empty strings keep
            // the parsed values, so callers pass an empty string to mean "use what the config
            // has".
            profile.mName = serverName
            if (user.isNotEmpty()) profile.mUsername = user
            if (pass.isNotEmpty()) profile.mPassword = pass

            // Fall back to credentials from the inline <auth-user-pass> block
            if (profile.mUsername.isNullOrEmpty() || profile.mPassword.isNullOrEmpty()) {
                // The non-greedy [\s\S]*? spans newlines and stops at the first closing tag,
                // ignoring case. Example: a block "\n  u1\n\n  p1\n" yields creds [u1, p1] after
                // trimming and dropping blank lines. Each field is filled only if still empty, so
                // with user "x" passed and pass empty, only mPassword takes "p1".
                val aupMatch = Regex("<auth-user-pass>([\\s\\S]*?)</auth-user-pass>", RegexOption.IGNORE_CASE).find(config)
                if (aupMatch != null) {
                    val creds = aupMatch.groupValues[1].trim().lines().map { it.trim() }.filter { it.isNotEmpty() }
                    if (creds.isNotEmpty() && profile.mUsername.isNullOrEmpty()) {
                        profile.mUsername = creds[0]
                    }
                    if (creds.size >= 2 && profile.mPassword.isNullOrEmpty()) {
                        profile.mPassword = creds[1]
                    }
                }
            }

            // === Log auth state for debugging ===
            val hasPass = !profile.mPassword.isNullOrEmpty()
            // Only a boolean is logged for the password, never its value.
            FileLogger.log(TAG, "OpenVPN auth for $serverName: username='${profile.mUsername}' hasPassword=$hasPass")

            profile.mProfileCreator = context.packageName

            // Switch to username/password auth when no client cert/key is configured
            val hasCertRef = !profile.mClientCertFilename.isNullOrEmpty()
            val hasKeyRef = !profile.mClientKeyFilename.isNullOrEmpty()
            // Either field being present counts as credentials, as does an auth type already equal
            // to TYPE_USERPASS_CERTIFICATES.
            val hasCredentials = !profile.mUsername.isNullOrEmpty() || !profile.mPassword.isNullOrEmpty() ||
                profile.mAuthenticationType == VpnProfile.TYPE_USERPASS_CERTIFICATES

            // The switch needs a missing cert or key reference plus some credential. Example: a
            // config with a CA and an auth-user-pass block but no client cert has
            // hasCertRef=false, so with a username it becomes TYPE_USERPASS; a config with both
            // cert and key keeps its parsed type even when credentials are present.
            if ((!hasCertRef || !hasKeyRef) && hasCredentials) {
                FileLogger.log(TAG, "Adjusting OpenVPN auth type from ${profile.mAuthenticationType} to TYPE_USERPASS (${VpnProfile.TYPE_USERPASS}) for $serverName")
                profile.mAuthenticationType = VpnProfile.TYPE_USERPASS
            }

            // Clears the remote CN check flag when mX509AuthType is 0, before checkProfile
            // validates the profile below.
            if (profile.mCheckRemoteCN && profile.mX509AuthType == 0) {
                profile.mCheckRemoteCN = false
            }

            // checkProfile returns a string resource id. Any result other than no_error_found is
            // treated as a note, not a failure: the only correction is forcing TYPE_USERPASS,
            // whatever problem was reported, and the launch goes ahead.
            val result = profile.checkProfile(context)
            if (result != R.string.no_error_found) {
                val msg = try {
                    // getString throws for an id that has no resource; the raw code is logged
                    // instead.
                    context.getString(result)
                } catch (e: Throwable) {
                    "code $result"
                }
                FileLogger.log(TAG, "OpenVPN checkProfile note: $msg (code $result)")

                if (profile.mAuthenticationType != VpnProfile.TYPE_USERPASS) {
                    profile.mAuthenticationType = VpnProfile.TYPE_USERPASS
                }
            }

            // === Per-App Proxy Support for OpenVPN ===
            val prefs = context.getSharedPreferences("gardatec_prefs", Context.MODE_PRIVATE)
            // Defaults are disabled, "bypass" and an empty set. The rules apply only when the
            // feature is enabled and the set is not empty; an enabled but empty list leaves the
            // allowed-apps settings from the parsed profile unchanged.
            val perAppEnabled = prefs.getBoolean("per_app_enabled", false)
            val perAppMode = prefs.getString("per_app_mode", "bypass") ?: "bypass"
            val perAppPackages = prefs.getStringSet("per_app_packages", emptySet<String>()) ?: emptySet()

            if (perAppEnabled && perAppPackages.isNotEmpty()) {
                // The profile gets its own copy, because the set returned by getStringSet must not
                // be modified.
                profile.mAllowedAppsVpn = java.util.HashSet(perAppPackages)
                // With "bypass" the listed packages are the ones excluded from the tunnel; any
                // other mode string, including an unknown one, makes them the only apps routed
                // through it.
                profile.mAllowedAppsVpnAreDisallowed = (perAppMode == "bypass")
                FileLogger.log(TAG, "OpenVPN per-app proxy active: mode=$perAppMode, count=${perAppPackages.size}")
            }

            // Registers the profile with ProfileManager as a temporary one, then starts it;
            // exceptions from either call reach the caller.
            ProfileManager.setTemporaryProfile(context, profile)
            VPNLaunchHelper.startOpenVpn(profile, context)

            FileLogger.log(TAG, "OpenVPN service launched via VPNLaunchHelper for $serverName")
        }

        /**
         * Stops OpenVPN via OpenVPNThread.stop() and a DISCONNECT_VPN intent to OpenVPNService.
         */
        @JvmStatic
        fun stopOpenVpn(context: Context) {
            try {
                // OpenVPNThread.stop runs only while VpnStatus reports an active VPN, but the
                // DISCONNECT_VPN intent is sent every time, so calling this when nothing runs
                // still starts OpenVPNService once. Each step has its own try, so a failure in the
                // first does not skip the second.
                if (VpnStatus.isVPNActive()) {
                    OpenVPNThread.stop()
                }
            } catch (e: Throwable) {
                FileLogger.log(TAG, "OpenVPNThread.stop error: ${e.message}")
            }

            try {
                val intent = Intent(context, OpenVPNService::class.java)
                intent.action = "de.blinkt.openvpn.DISCONNECT_VPN"
                context.startService(intent)
            } catch (e: Throwable) {
                FileLogger.log(TAG, "OpenVPNService DISCONNECT_VPN error: ${e.message}")
            }
        }
    }

    /**
     * At most one of the three pending requests is kept: each consent request in startVpnService
     * fills one field and nulls the other two, and onActivityResult consumes whichever is set.
     */
    private var pendingVpnIntent: Intent? = null
    private var pendingOpenVpn: OpenVpnParams? = null
    private var pendingWireGuard: WireGuardParams? = null
    /**
     * Display name sent with OpenVPN status updates; only launchOpenVpn sets it, and nothing
     * clears it.
     */
    private var currentOpenVpnServerName: String = ""
    /**
     * Mode of the last requested tunnel, compared ignoring case. "openvpn" lets the OpenVPN
     * listener publish status; "openvpn" or "wireguard" blocks GardaTecService broadcasts; any
     * other value, including empty, mutes the OpenVPN listener and lets broadcasts through.
     */
    private var currentVpnMode: String = ""

    /**
     * Holds an OpenVPN start until the consent dialog returns; serverName already has the fallback
     * to the server address applied.
     */
    data class OpenVpnParams(
        val config: String,
        val serverName: String,
        val user: String,
        val pass: String
    )

    /**
     * Holds a WireGuard start until the consent dialog returns, with the same name fallback
     * applied.
     */
    data class WireGuardParams(
        val config: String,
        val serverName: String
    )
    /**
     * Translates OpenVPN library levels into GardaTecService.updateStatus calls: connected gives
     * 2, the three connecting levels give 1, and auth failure and no network give 3 with the log
     * message or a default text. Not-connected gives 0 only if the current state is not already 0,
     * so repeated disconnect events do not publish the reset again.
     */
    private val openVpnStateListener = object : VpnStatus.StateListener {
        override fun updateState(
            state: String?,
            logmessage: String?,
            localizedResId: Int,
            level: ConnectionStatus?,
            intent: Intent?
        ) {
            FileLogger.log(TAG, "OpenVPN updateState: state=$state level=$level msg=$logmessage")
            // Guard: ignore OpenVPN state updates unless OpenVPN mode is active
            if (!currentVpnMode.equals("openvpn", ignoreCase = true)) {
                return
            }
            val serverName = currentOpenVpnServerName
            when (level) {
                ConnectionStatus.LEVEL_CONNECTED -> {
                    FileLogger.log(TAG, "OpenVPN is CONNECTED")
                    GardaTecService.updateStatus(2, serverName, "", "")
                }
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
                ConnectionStatus.LEVEL_START -> {
                    FileLogger.log(TAG, "OpenVPN is CONNECTING")
                    GardaTecService.updateStatus(1, serverName, "", "")
                }
                ConnectionStatus.LEVEL_NOTCONNECTED -> {
                    FileLogger.log(TAG, "OpenVPN is NOT CONNECTED")
                    if (GardaTecService.currentState != 0) {
                        GardaTecService.updateStatus(0, "", "", "")
                    }
                }
                ConnectionStatus.LEVEL_AUTH_FAILED -> {
                    FileLogger.log(TAG, "OpenVPN AUTH FAILED: $logmessage")
                    GardaTecService.updateStatus(3, serverName, "", logmessage ?: "OpenVPN authentication failed")
                }
                ConnectionStatus.LEVEL_NONETWORK -> {
                    FileLogger.log(TAG, "OpenVPN NO NETWORK: $logmessage")
                    GardaTecService.updateStatus(3, serverName, "", logmessage ?: "Network unreachable")
                }
                else -> {
                    // Among other levels, only the NOPROCESS and EXITING state names reset to 0;
                    // any other unmatched level, including a null one, is only logged.
                    if (state == "NOPROCESS" || state == "EXITING") {
                        if (GardaTecService.currentState != 0) {
                            GardaTecService.updateStatus(0, "", "", "")
                        }
                    }
                }
            }
        }

        override fun setConnectedVPN(uuid: String?) {
            FileLogger.log(TAG, "OpenVPN setConnectedVPN: uuid=$uuid")
        }
    }

    private val openVpnLogListener = object : VpnStatus.LogListener {
        override fun newLog(logitem: LogItem?) {
            if (logitem != null) {
                // LogItem.getString needs a Context to resolve resource-based messages. Passing
                // the activity means VpnStatus holds a reference to it until onDestroy removes the
                // listener.
                FileLogger.log("OpenVPN", logitem.getString(this@MainActivity))
            }
        }
    }

    /**
     * Called from startVpnService when consent is already held, or from onActivityResult after the
     * dialog. If parsing or launching fails, status 3 with the exception message replaces the
     * status 1 published just before.
     */
    private fun launchOpenVpn(config: String, serverName: String, user: String, pass: String) {
        try {
            currentOpenVpnServerName = serverName
            // The mode must be set before the launch. Otherwise the state listener drops the first
            // OpenVPN updates, which can arrive during startOpenVpnDirectly. It is also set before
            // the STOP intent below, so GardaTecService's shutdown broadcast is ignored.
            currentVpnMode = "openvpn"
            val stopIntent = Intent(this, GardaTecService::class.java)
            stopIntent.action = "STOP"
            startService(stopIntent)
            // Report connecting state right away
            GardaTecService.updateStatus(1, serverName, "", "")
            startOpenVpnDirectly(this, config, serverName, user, pass)
            FileLogger.log(TAG, "OpenVPN launched successfully for $serverName")
        } catch (e: Exception) {
            FileLogger.log(TAG, "Failed to launch OpenVPN: ${e.message}", e)
            GardaTecService.updateStatus(3, serverName, "", "OpenVPN start error: ${e.message}")
        }
    }

    /**
     * Forwards status broadcasts from GardaTecService to GardaTecService.updateStatus; missing
     * extras default to state 0 and empty strings.
     */
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == "com.gardatec.android.VPN_STATUS") {
                val state = intent.getIntExtra("stateCode", 0)
                val server = intent.getStringExtra("server") ?: ""
                val ip = intent.getStringExtra("ip") ?: ""
                val error = intent.getStringExtra("error") ?: ""
                FileLogger.log(TAG, "Received VPN_STATUS broadcast: state=$state server=$server ip=$ip error=$error")

                // Guard: if system is running OpenVPN or WireGuard protocol, ignore broadcasts from GardaTecService
                if (currentVpnMode.equals("openvpn", ignoreCase = true) ||
                    currentVpnMode.equals("wireguard", ignoreCase = true)
                ) {
                    FileLogger.log(TAG, "Ignoring GardaTecService VPN_STATUS broadcast while $currentVpnMode mode is active")
                    return
                }

                GardaTecService.updateStatus(state, server, ip, error)
            }
        }
    }

    /**
     * Shared start path for non-OpenVPN, non-WireGuard requests, used directly and after consent;
     * exceptions are only logged.
     */
    private fun launchVpnService(intent: Intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
            FileLogger.log(TAG, "Failed to launch VPN service", e)
        }
    }

    private fun launchWireGuard(config: String, serverName: String) {
        try {
            // The mode is set before the STOP intent below, so the status broadcast that
            // GardaTecService sends while shutting down is already ignored by vpnStatusReceiver.
            currentVpnMode = "wireguard"
            // OpenVPN and GardaTecService are both stopped before the tunnel starts, so only one
            // tunnel runs.
            stopOpenVpn(this)
            val stopIntent = Intent(this, GardaTecService::class.java)
            stopIntent.action = "STOP"
            startService(stopIntent)
            WireGuardManager.startTunnel(this, config, serverName)
            FileLogger.log(TAG, "WireGuard launched successfully for $serverName")
        } catch (e: Exception) {
            FileLogger.log(TAG, "Failed to launch WireGuard: ${e.message}", e)
            GardaTecService.updateStatus(3, serverName, "", "WireGuard start error: ${e.message}")
        }
    }

    /**
     * On success a pending WireGuard request is launched first, then OpenVPN, then the plain
     * service intent, and each pending field is cleared. On denial all three are dropped and
     * status 3 is published with an empty server name.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_PERMISSION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                FileLogger.log(TAG, "VPN permission granted by user!")
                val wg = pendingWireGuard
                if (wg != null) {
                    pendingWireGuard = null
                    launchWireGuard(wg.config, wg.serverName)
                    return
                }
                val openvpn = pendingOpenVpn
                if (openvpn != null) {
                    pendingOpenVpn = null
                    launchOpenVpn(openvpn.config, openvpn.serverName, openvpn.user, openvpn.pass)
                    return
                }
                // launchVpnService catches its own errors, so clearing the field after it always
                // runs.
                val pending = pendingVpnIntent
                if (pending != null) {
                    launchVpnService(pending)
                    pendingVpnIntent = null
                }
            } else {
                FileLogger.log(TAG, "VPN permission denied by user!")
                GardaTecService.updateStatus(3, "", "", "VPN permission denied by user")
                pendingWireGuard = null
                pendingOpenVpn = null
                pendingVpnIntent = null
            }
        } else if (requestCode == VPN_PERMISSION_STARTUP) {
            if (resultCode == Activity.RESULT_OK) {
                FileLogger.log(TAG, "VPN permission granted at startup!")
            } else {
                FileLogger.log(TAG, "VPN permission denied at startup (user can grant later)")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // currentActivity is set before super.onCreate, so any native call made while the base
        // class initialises already routes to this instance.
        FileLogger.redirectNativeLogs()
        currentActivity = this

        // Global uncaught exception handler — writes crash trace from any thread
        // The handler is installed before super.onCreate, so crashes during setup are recorded
        // too. Write errors are swallowed so that exitProcess is always reached. Both files are
        // opened in append mode and keep earlier crashes.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                FileLogger.log("CRASH", "Uncaught exception in thread '${thread.name}': ${throwable.message}", throwable)

                val crashFile = File(filesDir, "crash_log.txt")
                val writer = FileWriter(crashFile, true)
                writer.append("\n\n--- CRASH ---\n")
                writer.append(throwable.stackTraceToString())
                writer.close()

                // The private crash file is written first, so it is kept even if writing to the
                // shared Downloads folder fails; such a failure falls into the catch below.
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (downloadsDir != null) {
                    downloadsDir.mkdirs()
                    val crashFileDownloads = File(downloadsDir, "GardaTecCrashLog.txt")
                    val writerDownloads = FileWriter(crashFileDownloads, true)
                    writerDownloads.append("\n\n--- CRASH ---\n")
                    writerDownloads.append(throwable.stackTraceToString())
                    writerDownloads.close()
                }
            } catch (e: Exception) {
                // ignore
            }

            // Terminate the process
            exitProcess(1)
        }

        // Edge-to-edge layout is set up before super.onCreate()
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        // Wire up OpenVPN notification click to open MainActivity
        try {
            OpenVPNService.setNotificationActivityClass(MainActivity::class.java)

            // Register OpenVPN state listener for status tracking
            VpnStatus.addStateListener(openVpnStateListener)
            // Every OpenVPN log line is copied into FileLogger under the tag "OpenVPN".
            VpnStatus.addLogListener(openVpnLogListener)
        } catch (e: Throwable) {
            FileLogger.log(TAG, "Error initializing OpenVPN state listener: ${e.message}")
        }

        // Request notification permission on Android 13+ (required for VPN foreground service notifications)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
            }
        }

        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // send it status broadcasts; older versions take no flag.
        val filter = IntentFilter("com.gardatec.android.VPN_STATUS")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vpnStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(vpnStatusReceiver, filter)
        }

        // Preload the installed app list in the background
        try {
            // Runs getInstalledApps once on a background thread with the application context, so
            // the task holds no reference to the activity; its result is discarded.
            Executors.newSingleThreadExecutor().execute {
                AppListHelper.getInstalledApps(applicationContext)
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    override fun onDestroy() {
        try {
            // Listeners are removed first, so OpenVPN updates stop reaching this instance and
            // VpnStatus no longer references it.
            VpnStatus.removeStateListener(openVpnStateListener)
            VpnStatus.removeLogListener(openVpnLogListener)
        } catch (e: Exception) {
            // ignore
        }
        try {
            // The activity owns the WireGuard tunnel's lifetime, so destroying it stops the
            // tunnel. OpenVPN and GardaTecService are not stopped here.
            WireGuardManager.stopTunnel(this)
        } catch (e: Exception) {
            // ignore
        }
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, for example when onCreate failed earlier; that is swallowed.
            unregisterReceiver(vpnStatusReceiver)
        } catch (e: Exception) {
            // ignore
        }
        if (currentActivity === this) {
            currentActivity = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Query the current VPN status from GardaTecService
        try {
            // setPackage keeps the query broadcast inside this app. It is sent on every resume, so
            // the status is asked for again each time the screen returns.
            val intent = Intent("com.gardatec.android.QUERY_STATUS").setPackage(packageName)
            sendBroadcast(intent)
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun onWebViewCreate(webView: WebView) {
        super.onWebViewCreate(webView)
        try {
            // Runs after the base class setup, so these settings override anything it applied.
            val settings = webView.settings
            // Re-enforce strict Android WebView zoom configuration
            settings.setSupportZoom(false)
            settings.setBuiltInZoomControls(false)
            settings.setDisplayZoomControls(false)

            // Disable automatic text scaling from Android system accessibility preferences (sp unit resizing).
            settings.setTextZoom(100)
            FileLogger.log(TAG, "WebView zoom locked and controls disabled successfully")
        } catch (t: Throwable) {
            FileLogger.log(TAG, "Error configuring webView zoom settings: ${t.message}")
        }
    }

    /**
     * Start VPN service with the given parameters.
     * Called from Rust via JNI (jniStartVpn).
     */
    fun startVpnService(
        server: String,
        user: String,
        pass: String,
        psk: String,
        mode: String,
        config: String,
        serverName: String = ""
    ) {
        // Routes by mode, ignoring case: "wireguard" and "openvpn" use their own launchers,
        // "proxy" and "ssh-proxy" start GardaTecService without VPN consent, and any other mode
        // starts it after consent. currentVpnMode keeps the caller's casing; every reader compares
        // it ignoring case.
        FileLogger.log(TAG, "Requesting VPN Service for $serverName ($server) mode=$mode")

        // Track current VPN mode so status receiver can filter broadcasts
        currentVpnMode = mode

        // Request POST_NOTIFICATIONS permission on Android 13+ (required for VPN foreground service notification)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
            }
        }

        // --- WireGuard routing ---
        if (mode.equals("wireguard", ignoreCase = true)) {
            // Falls back to the server address for an empty display name, as jniStartVpn does.
            val name = serverName.ifEmpty { server }
            try {
                // VpnService.prepare returns null when the app already holds VPN consent, or the
                // intent for the system dialog when it does not; in that case the request is
                // parked and resumed in onActivityResult.
                val prepareIntent = VpnService.prepare(this)
                if (prepareIntent != null) {
                    FileLogger.log(TAG, "WireGuard permission required, showing dialog...")
                    pendingWireGuard = WireGuardParams(config, name)
                    pendingOpenVpn = null
                    pendingVpnIntent = null
                    startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST)
                } else {
                    FileLogger.log(TAG, "WireGuard permission already granted, launching WireGuard...")
                    launchWireGuard(config, name)
                }
            } catch (e: Exception) {
                FileLogger.log(TAG, "Failed to start WireGuard service", e)
                GardaTecService.updateStatus(3, name, "", "WireGuard prepare error: ${e.message}")
            }
            return
        }

        // Ensure WireGuard is stopped if we are starting anything else
        try { WireGuardManager.stopTunnel(this) } catch (e: Throwable) { /* ignore */ }

        // --- OpenVPN routing ---
        if (mode.equals("openvpn", ignoreCase = true)) {
            val name = serverName.ifEmpty { server }
            try {
                val prepareIntent = VpnService.prepare(this)
                if (prepareIntent != null) {
                    FileLogger.log(TAG, "OpenVPN permission required, showing dialog...")
                    pendingOpenVpn = OpenVpnParams(config, name, user, pass)
                    pendingWireGuard = null
                    pendingVpnIntent = null
                    startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST)
                } else {
                    FileLogger.log(TAG, "OpenVPN permission already granted, launching OpenVPN...")
                    launchOpenVpn(config, name, user, pass)
                }
            } catch (e: Exception) {
                FileLogger.log(TAG, "Failed to start OpenVPN service", e)
                GardaTecService.updateStatus(3, name, "", "OpenVPN prepare error: ${e.message}")
            }
            return
        }

        // Ensure OpenVPN is stopped if we are starting a non-OpenVPN protocol
        stopOpenVpn(this)

        val intent = Intent(this, GardaTecService::class.java).apply {
            putExtra("server", server)
            putExtra("user", user)
            putExtra("pass", pass)
            putExtra("psk", psk)
            putExtra("mode", mode)
            putExtra("config", config)
            putExtra("serverName", serverName)
        }

        // Proxy modes start the service directly, without VpnService.prepare()
        if (mode.equals("proxy", ignoreCase = true) || mode.equals("ssh-proxy", ignoreCase = true)) {
            FileLogger.log(TAG, "Proxy mode active ($mode): skipping VpnService.prepare()")
            launchVpnService(intent)
            return
        }

        // --- Other modes go through the standard VPN permission dialog ---
        try {
            val prepareIntent = VpnService.prepare(this)
            if (prepareIntent != null) {
                FileLogger.log(TAG, "VPN permission required, showing dialog...")
                pendingVpnIntent = intent
                pendingOpenVpn = null
                pendingWireGuard = null
                startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST)
            } else {
                FileLogger.log(TAG, "VPN permission already granted, starting service...")
                launchVpnService(intent)
            }
        } catch (e: Exception) {
            FileLogger.log(TAG, "Failed to start VPN service", e)
        }
    }

    /**
     * Stop VPN service via Intent.
     */
    fun stopVpnService() {
        FileLogger.log(TAG, "Stopping VPN Service")
        // Clearing the mode first lets GardaTecService broadcasts reach the status again, and
        // makes the OpenVPN listener ignore the shutdown states that follow.
        currentVpnMode = ""
        stopOpenVpn(this)
        // A WireGuard error is ignored, so the GardaTecService STOP below is still sent.
        try { WireGuardManager.stopTunnel(this) } catch (e: Throwable) { /* ignore */ }
        try {
            val intent = Intent(this, GardaTecService::class.java).apply {
                action = "STOP"
            }
            startService(intent)
        } catch (e: Exception) {
            FileLogger.log(TAG, "Failed to stop VPN service", e)
        }
    }

}
