/*
 * Exercises the OpenVPN path of jniStartVpn with a small inline config whose remote points at
 * localhost. Most tests grant the VPN permission ahead of time through ShadowVpnService and read
 * the result from GardaTecService's shared status. The background-start test launches no activity
 * and instead inspects the profile stored in ProfileManager under the uuid carried by the started
 * OpenVPNService intent.
 */
package com.gardatec.android

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class OpenVpnTest {
    companion object {
        /**
         * The config has a comment line, a remote, a CA block and a bare auth-user-pass, so the
         * credentials must come from the call.
         */
        val CONFIG = """
            client
            # a comment
            remote localhost 1194 udp
            remote-cert-tls server
            <ca>
            -----BEGIN CERTIFICATE-----
            MIIBtest
            -----END CERTIFICATE-----
            </ca>
            auth-user-pass
        """.trimIndent()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = AppHost.shutdown()

    /**
     * Returns the status after running the started services once, without waiting for the
     * connecting state to end.
     */
    private fun connect(user: String, pass: String, config: String): Int {
        MainActivity.jniStartVpn(app, "localhost", user, pass, "", "openvpn", config, "Office")
        AppHost.runStartedServices()
        return GardaTecService.currentState
    }

    @Test
    fun credentialsFromTheCallConnectStopTheOwnServiceAndStopGoesIdle() {
        AppHost.launch()
        ShadowVpnService.setPrepareResult(null)
        // A proxy connection comes up first, so switching to OpenVPN has to stop GardaTecService.
        MainActivity.jniStartVpn(app, "localhost:1080", "", "", "", "proxy", "", "Proxy")
        assertEquals(2, AppHost.awaitStatus())
        assertEquals(2, connect("alice", "secret", CONFIG))
        assertEquals("Office", GardaTecService.currentServer)
        // A null instance shows the proxy service was stopped and destroyed when OpenVPN took
        // over.
        assertNull(GardaTecService.instance)
        MainActivity.jniStopVpn(app)
        AppHost.runStartedServices()
        assertEquals(0, GardaTecService.currentState)
    }

    @Test
    fun missingPasswordFailsAuthAndMissingRemoteFailsStart() {
        AppHost.launch()
        ShadowVpnService.setPrepareResult(null)
        assertEquals(3, connect("alice", "", CONFIG))
        assertEquals("Authentication failed: no username or password", GardaTecService.currentError)
        // Without the remote line there is no server to connect to.
        assertEquals(3, connect("alice", "secret", CONFIG.replace("remote localhost 1194 udp", "")))
        assertEquals("OpenVPN start error: No remote in the config", GardaTecService.currentError)
    }

    @Test
    fun backgroundStartLaunchesProfileWithInlineCredentialsAndPerAppRules() {
        MainActivity.jniSetPerAppProxyConfig(app, true, "tunnel", """["com.example.bank"]""")
        // The inline credentials are padded with spaces and a blank line, which the profile must
        // trim and skip.
        val inline = CONFIG.replace("auth-user-pass", "<auth-user-pass>\n alice \n\n secret\n</auth-user-pass>")
        MainActivity.jniStartVpn(app, "localhost", "", "", "", "openvpn", inline, "")
        // The last service started carries the profile uuid.
        val started = generateSequence { shadowOf(app).nextStartedService }.last()
        val profile: VpnProfile = ProfileManager.get(started.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID))!!
        // With serverName empty, the profile is named after the server.
        assertEquals("localhost", profile.mName)
        assertEquals(app.packageName, profile.mProfileCreator)
        assertEquals("alice", profile.mUsername)
        assertEquals("secret", profile.mPassword)
        assertEquals(VpnProfile.TYPE_USERPASS, profile.mAuthenticationType)
        assertFalse(profile.mCheckRemoteCN)
        // tunnel mode becomes an allowed-apps list, not a disallowed one.
        assertEquals(setOf("com.example.bank"), profile.mAllowedAppsVpn)
        assertFalse(profile.mAllowedAppsVpnAreDisallowed)
    }
}
