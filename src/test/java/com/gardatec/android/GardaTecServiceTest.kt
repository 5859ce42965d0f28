/*
 * Drives GardaTecService through MainActivity.jniStartVpn and jniStopVpn, with AppHost playing the
 * system and ShadowVpnBuilder recording the per-app rules. Each test reads the outcome from
 * GardaTecService's shared status fields or from the VPN_STATUS broadcasts.
 */
package com.gardatec.android

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class GardaTecServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = AppHost.shutdown()

    @Test
    fun proxyModeConnectsWithoutVpnPermission() {
        val activity = AppHost.launch()
        MainActivity.jniStartVpn(app, "localhost:1080", "user", "pass", "", "proxy", "", "Proxy One")
        // Proxy mode needs no VPN permission, so no dialog is waiting to be answered.
        assertFalse(AppHost.answerVpnPermission(activity, true))
        assertEquals(2, AppHost.awaitStatus())
        // Exactly two broadcasts are sent: connecting, then connected.
        assertEquals(listOf(1, 2), AppHost.statusBroadcasts())
        assertEquals("Proxy One", GardaTecService.currentServer)
        // Only the host part of localhost:1080 is resolved, giving the loopback address.
        assertEquals("127.0.0.1", GardaTecService.currentIp)
    }

    @Test
    fun otherModeAsksPermissionAndRoutesOnlyTheListedApps() {
        val activity = AppHost.launch()
        // tunnel mode turns the listed package into an allowed application.
        MainActivity.jniSetPerAppProxyConfig(app, true, "tunnel", """["com.example.browser"]""")
        MainActivity.jniStartVpn(app, "localhost", "", "", "", "ikev2", "", "")
        assertTrue(AppHost.answerVpnPermission(activity, true))
        assertEquals(2, AppHost.awaitStatus())
        // With serverName empty, the server string becomes the reported name.
        assertEquals("localhost", GardaTecService.currentServer)
        assertEquals(listOf("com.example.browser"), ShadowVpnBuilder.allowed)
        assertEquals(emptyList<String>(), ShadowVpnBuilder.disallowed)
    }

    @Test
    fun unknownHostReportsError() {
        AppHost.launch()
        MainActivity.jniStartVpn(app, "no-such-host.invalid:443", "", "", "", "proxy", "", "Nowhere")
        assertEquals(3, AppHost.awaitStatus())
        // The error is passed as the assertion message so a failure shows the actual text.
        assertTrue(GardaTecService.currentError, GardaTecService.currentError.contains("no-such-host.invalid"))
    }

    @Test
    fun resumeQueriesTheRunningServiceAndStopEndsIt() {
        AppHost.launch()
        MainActivity.jniStartVpn(app, "localhost", "", "", "", "ssh-proxy", "", "SSH")
        assertEquals(2, AppHost.awaitStatus())
        // The status is wiped so that only the service's answer to the resume query can restore
        // it.
        GardaTecService.updateStatus(0, "", "", "")
        AppHost.controller!!.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, GardaTecService.currentState)
        assertEquals("SSH", GardaTecService.currentServer)

        MainActivity.jniStopVpn(app)
        AppHost.runStartedServices()
        assertEquals(0, GardaTecService.currentState)
        // instance is null once stopSelf has run and AppHost has destroyed the service.
        assertNull(GardaTecService.instance)
    }

    @Test
    fun serviceReportsAreIgnoredWhileOpenVpnIsActive() {
        AppHost.launch()
        ShadowVpnService.setPrepareResult(null)
        MainActivity.jniStartVpn(app, "localhost", "alice", "secret", "", "openvpn", OpenVpnTest.CONFIG, "Office")
        assertEquals(2, AppHost.awaitStatus())
        // A fake error broadcast from the service side must not overwrite the OpenVPN status.
        app.sendBroadcast(Intent("com.gardatec.android.VPN_STATUS").setPackage(app.packageName).putExtra("stateCode", 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, GardaTecService.currentState)
    }
}
