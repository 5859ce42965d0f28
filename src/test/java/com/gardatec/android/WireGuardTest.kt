/*
 * Robolectric tests that start a WireGuard tunnel through MainActivity.jniStartVpn and check the
 * state, server, IP or error that GardaTecService then exposes, plus the notification and its
 * single action. The three tests end in different ways: the activity stops the VPN, the
 * notification's action stops it, or WireGuardManager.stopTunnel is called after a failed parse.
 * AppHost.shutdown runs after each test.
 */
package com.gardatec.android

import android.app.NotificationManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WireGuardTest {
    companion object {
        /**
         * The trailing '# all traffic' checks that the parser drops comments after a value. The
         * third test turns the PrivateKey line into a comment so that the config is invalid.
         */
        val CONFIG = """
            [Interface]
            PrivateKey = AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=
            Address = 10.7.0.2/32, fd00::2/128
            DNS = 10.7.0.1
            [Peer]
            PublicKey = ZGVmZ2hpamtsbW5vcHFyc3R1dnd4eXp7fH1+f4CBgoM=
            AllowedIPs = 0.0.0.0/0 # all traffic
            Endpoint = localhost:51820
        """.trimIndent()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After fun tearDown() = AppHost.shutdown()

    @Test
    fun connectsAfterPermissionWithDisconnectNotificationAndStops() {
        val activity = AppHost.launch()
        MainActivity.jniStartVpn(app, "localhost", "", "", "", "wireguard", CONFIG, "WG One")
        assertTrue(AppHost.answerVpnPermission(activity, true))
        AppHost.runStartedServices()
        assertEquals(2, GardaTecService.currentState)
        assertEquals("WG One", GardaTecService.currentServer)
        assertEquals("10.7.0.2", GardaTecService.currentIp)
        assertEquals("Disconnect", notifications.single().actions.single().title)

        activity.stopVpnService()
        assertEquals(0, GardaTecService.currentState)
        assertEquals(0, notifications.size)
    }

    @Test
    fun notificationDisconnectTakesTheTunnelDown() {
        // No activity is launched, no permission is answered and no services are run here, yet
        // state 2 is expected at once. Because the last argument is empty, the host, localhost, is
        // reported as the server.
        MainActivity.jniStartVpn(app, "localhost", "", "", "", "wireguard", CONFIG, "")
        assertEquals(2, GardaTecService.currentState)
        assertEquals("localhost", GardaTecService.currentServer)
        notifications.single().actions.single().actionIntent.send()
        // Idling the main looper runs the work that the sent action queued, before the assertions
        // read the state.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, GardaTecService.currentState)
        assertEquals(0, notifications.size)
    }

    @Test
    fun badConfigReportsTheKeyAndStopWithNoTunnelKeepsTheStatus() {
        MainActivity.jniStartVpn(app, "localhost", "", "", "", "wireguard", CONFIG.replace("PrivateKey", "# PrivateKey"), "WG")
        assertEquals(3, GardaTecService.currentState)
        assertEquals("[Interface] PrivateKey: missing", GardaTecService.currentError)
        // With no tunnel up, stopping leaves the failure state 3 in place rather than resetting it
        // to 0.
        WireGuardManager.stopTunnel(app)
        assertEquals(3, GardaTecService.currentState)
    }
}
