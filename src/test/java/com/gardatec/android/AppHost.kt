package com.gardatec.android

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * Stands in for the OS's part of VpnService.Builder, which Robolectric lacks: the per-app rules are
 * recorded and establish() gives a descriptor.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
    }

    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed.add(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed.add(packageName) }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY)
}

/** Plays Android's part for the app: launches MainActivity, answers the VPN permission and runs services. */
object AppHost {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    var controller: ActivityController<MainActivity>? = null

    fun launch(): MainActivity {
        ShadowVpnBuilder.allowed.clear()
        ShadowVpnBuilder.disallowed.clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
    }

    /** Installs an app on the device, with a launcher entry or without. */
    fun installApp(packageName: String, label: String, flags: Int, launcher: Boolean) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                this.flags = flags
                nonLocalizedLabel = label
            }
        })
        if (launcher) {
            val component = ComponentName(packageName, "$packageName.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** Answers the VPN permission dialog if the activity asked for it; returns whether it did. */
    fun answerVpnPermission(activity: Activity, granted: Boolean): Boolean {
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .firstOrNull { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS } ?: return false
        if (granted) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return true
    }

    /** Runs each service the app started, in one instance per class while it runs, until none is left. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.get().onStartCommand(intent, 0, 1)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
        }
    }

    /** Runs the services and the main looper until the status is no longer 1 (connecting), for up to five seconds. */
    fun awaitStatus(): Int {
        val end = System.nanoTime() + 5_000_000_000
        runStartedServices()
        while (GardaTecService.currentState == 1 && System.nanoTime() < end) {
            Thread.sleep(20)
            runStartedServices()
        }
        return GardaTecService.currentState
    }

    /** The status codes of the VPN_STATUS broadcasts sent so far. */
    fun statusBroadcasts(): List<Int> = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == "com.gardatec.android.VPN_STATUS" }.map { it.getIntExtra("stateCode", -1) }

    fun shutdown() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        services.values.forEach { it.destroy() }
        services.clear()
        GardaTecService.updateStatus(0, "", "", "")
        Thread.setDefaultUncaughtExceptionHandler(null)
    }
}
