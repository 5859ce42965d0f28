/*
 * Covers MainActivity's launch setup, URL opening, VPN permission handling and logging under
 * Robolectric. At launch the test expects a WebView with text fixed at 100 percent and no zoom, a
 * notification permission request, and a receiver that copies VPN_STATUS extras into
 * GardaTecService's status. The permission tests queue two starts before answering one dialog: a
 * denial drops both, and a grant launches only the later one. The log test checks both file copies
 * of a log line and of a crash trace.
 */
package com.gardatec.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = AppHost.shutdown()

    @Test
    fun launchSetsUpWebViewPermissionAndStatusReceiver() {
        val activity = AppHost.launch()
        // The WebView is expected as the first child of the content frame.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(100, webView.settings.textZoom)
        assertFalse(webView.settings.supportZoom())
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        app.sendBroadcast(
            Intent("com.gardatec.android.VPN_STATUS").setPackage(app.packageName)
                .putExtra("stateCode", 3).putExtra("error", "boom")
        )
        // The receiver runs on the main looper, which must be idled before the status is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, GardaTecService.currentState)
        assertEquals("boom", GardaTecService.currentError)
    }

    @Test
    fun openUrlStartsViewIntentInNewTask() {
        MainActivity.jniOpenUrl(app, "https://example.com/help")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.com/help"), started.data)
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context rather than an activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun permissionDenialDropsEveryPendingRequest() {
        val activity = AppHost.launch()
        MainActivity.jniStartVpn(app, "localhost", "", "", "", "wireguard", WireGuardTest.CONFIG, "WG")
        // Two starts are queued before the dialog is answered.
        MainActivity.jniStartVpn(app, "localhost", "", "", "", "ikev2", "", "Other")
        assertTrue(AppHost.answerVpnPermission(activity, false))
        assertEquals(3, GardaTecService.currentState)
        assertEquals("VPN permission denied by user", GardaTecService.currentError)
        // A later grant finds nothing pending
        assertTrue(AppHost.answerVpnPermission(activity, true))
        // Running the started services would bring out any start still pending; the status stays
        // at the denial error.
        AppHost.runStartedServices()
        assertEquals(3, GardaTecService.currentState)
    }

    @Test
    fun permissionGrantLaunchesOnlyTheLatestRequest() {
        val activity = AppHost.launch()
        MainActivity.jniStartVpn(app, "localhost", "", "", "", "wireguard", WireGuardTest.CONFIG, "WG")
        MainActivity.jniStartVpn(app, "localhost", "alice", "secret", "", "openvpn", OpenVpnTest.CONFIG, "Office")
        assertTrue(AppHost.answerVpnPermission(activity, true))
        assertEquals(2, AppHost.awaitStatus())
        // Office, from the later openvpn request, is the one that connects.
        assertEquals("Office", GardaTecService.currentServer)
        // No notification has actions, so the WireGuard notification with its Disconnect action
        // was never shown.
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .none { it.actions != null })
    }

    @Test
    fun logLinesAndCrashTracesReachTheirFiles() {
        val activity = AppHost.launch()
        FileLogger.log("Test", "hello log")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The line is written both to Downloads and to the app's files directory.
        assertTrue(File(downloads, "GardaTecLog.txt").readText().contains("[Test] hello log"))
        assertTrue(File(activity.filesDir, "GardaTecLog.txt").readText().contains("[Test] hello log"))

        // The crash handler ends the process; a security manager turns that exit into an exception here.
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is intercepted.
            override fun checkPermission(perm: Permission) {}
            // Throwing from checkExit turns the handler's process exit into an exception the test
            // can catch.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertThrows(SecurityException::class.java) {
                Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash 42"))
            }
        } finally {
            // Removed in finally so the override does not outlive this test.
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        // The trace lands in crash_log.txt in the files directory and in GardaTecCrashLog.txt in
        // Downloads.
        assertTrue(File(activity.filesDir, "crash_log.txt").readText().contains("crash 42"))
        assertTrue(File(downloads, "GardaTecCrashLog.txt").readText().contains("crash 42"))
    }
}
