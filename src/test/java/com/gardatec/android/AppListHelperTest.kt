/*
 * Checks the installed-app list and the per-app proxy settings through MainActivity's jni
 * functions under Robolectric. The list test installs four apps and, to simulate time passing
 * without waiting, moves AppListHelper's private static lastScanTime back by reflection. The
 * settings test round-trips the JSON form and checks how values are normalised and how bad input
 * is handled. AppHost.shutdown after each test closes what the test started and resets the shared
 * status.
 */
package com.gardatec.android

import android.content.pm.ApplicationInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppListHelperTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = AppHost.shutdown()

    /** Moves the app list cache's scan time back, as if that much time had passed. */
    private fun ageCache(millis: Long) {
        // The field is static, so get and set take null as the receiver; renaming the field makes
        // this throw NoSuchFieldException.
        val field = AppListHelper::class.java.getDeclaredField("lastScanTime").apply { isAccessible = true }
        field.setLong(null, field.getLong(null) - millis)
    }

    @Test
    fun installedAppsAreFilteredSortedAndCachedForTwoMinutes() {
        AppHost.installApp("com.example.zeta", "zeta", 0, false)
        AppHost.installApp("com.example.alpha", "Alpha", ApplicationInfo.FLAG_SYSTEM, true)
        AppHost.installApp("com.example.hidden", "Hidden", ApplicationInfo.FLAG_SYSTEM, false)
        AppHost.installApp("com.example.mid", "Mid", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, false)
        // Ten minutes back puts any earlier scan out of date, so the next call rescans.
        ageCache(600_000)

        val json = MainActivity.jniGetInstalledApps(app)
        val apps = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Sorted by label ignoring case; Hidden, a system app without a launcher entry, is left
        // out, while Mid, an updated system app, stays.
        assertEquals(listOf("Alpha", "Mid", "zeta"), apps.map { it.getString("name") })
        // Only Alpha counts as a system app: Mid also has FLAG_UPDATED_SYSTEM_APP and zeta has no
        // flags.
        assertEquals(listOf(true, false, false), apps.map { it.getBoolean("isSystem") })
        assertEquals("com.example.alpha", apps[0].getString("packageName"))
        assertTrue(apps.all { it.getString("icon").startsWith("data:image/png;base64,") })

        AppHost.installApp("com.example.late", "Late", 0, false)
        // At 110 s the cache is still under two minutes old, so the cached JSON comes back without
        // Late; 11 s more brings it to 121 s and forces a rescan.
        ageCache(110_000)
        assertEquals(json, MainActivity.jniGetInstalledApps(app))
        ageCache(11_000)
        assertTrue(MainActivity.jniGetInstalledApps(app).contains("com.example.late"))
    }

    @Test
    fun perAppConfigIsSavedTrimmedAndKeptOnMalformedJson() {
        assertEquals("""{"enabled":false,"mode":"bypass","packages":[]}""", MainActivity.jniGetPerAppProxyConfig(app))

        // Entries are trimmed and blanks and duplicates dropped, so four entries become com.a and
        // com.b; the mode is lowercased.
        assertTrue(MainActivity.jniSetPerAppProxyConfig(app, true, "TUNNEL", """["com.a", " com.a ", "", "com.b"]"""))
        var config = JSONObject(MainActivity.jniGetPerAppProxyConfig(app))
        assertTrue(config.getBoolean("enabled"))
        assertEquals("tunnel", config.getString("mode"))
        val packages = config.getJSONArray("packages")
        assertEquals(setOf("com.a", "com.b"), (0 until packages.length()).map { packages.getString(it) }.toSet())

        // Malformed JSON returns false and leaves the saved settings as they were.
        assertFalse(MainActivity.jniSetPerAppProxyConfig(app, false, "bypass", "[not json"))
        assertEquals("tunnel", JSONObject(MainActivity.jniGetPerAppProxyConfig(app)).getString("mode"))

        // An unknown mode is stored as bypass, and [] clears the packages.
        assertTrue(MainActivity.jniSetPerAppProxyConfig(app, true, "anything", "[]"))
        config = JSONObject(MainActivity.jniGetPerAppProxyConfig(app))
        assertEquals("bypass", config.getString("mode"))
        assertEquals(0, config.getJSONArray("packages").length())
    }
}
