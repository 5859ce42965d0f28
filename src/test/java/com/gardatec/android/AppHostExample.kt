package com.gardatec.android

import android.content.pm.ApplicationInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start example (see README): Robolectric plays Android, launching MainActivity, answering the
 * VPN permission and running the services the app starts; this class plays the UI core, calling the
 * jni* functions with what the system properties give. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class AppHostExample {
    private fun prop(name: String, default: String = "") = System.getProperty(name) ?: default

    private fun printStatus(after: String) = println(
        "Status after $after: state=${GardaTecService.currentState} server=${GardaTecService.currentServer} " +
            "ip=${GardaTecService.currentIp} error=${GardaTecService.currentError}"
    )

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The device's other apps
        AppHost.installApp("com.example.browser", "Browser", 0, true)
        AppHost.installApp("com.example.mail", "Mail", ApplicationInfo.FLAG_SYSTEM, true)
        val activity = AppHost.launch()
        val granted = prop("deny") != "true"
        try {
            val saved = MainActivity.jniSetPerAppProxyConfig(
                app, prop("perAppEnabled") == "true", prop("perAppMode", "bypass"), prop("perAppPackages", "[]")
            )
            println("jniSetPerAppProxyConfig: $saved")
            println("jniGetPerAppProxyConfig: ${MainActivity.jniGetPerAppProxyConfig(app)}")
            println("jniGetInstalledApps: ${MainActivity.jniGetInstalledApps(app)}")

            val config = prop("config").let { if (it.isEmpty()) "" else File(it).readText() }
            MainActivity.jniStartVpn(
                app, prop("server", "localhost"), prop("user"), prop("pass"), prop("psk"),
                prop("mode", "proxy"), config, prop("serverName")
            )
            AppHost.answerVpnPermission(activity, granted)
            AppHost.awaitStatus()
            printStatus("jniStartVpn")

            MainActivity.jniStopVpn(app)
            AppHost.awaitStatus()
            printStatus("jniStopVpn")
        } finally {
            AppHost.shutdown()
        }
    }
}
