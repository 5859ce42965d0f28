package com.gardatec.android

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper utility to extract installed applications list and icons on Android,
 * parse and store per-app proxy-setting metadata in standard SharedPreferences.
 */
object AppListHelper {

    private const val TAG = "AppListHelper"
    private const val PREFS_NAME = "gardatec_prefs"
    private const val KEY_PER_APP_ENABLED = "per_app_enabled"
    private const val KEY_PER_APP_MODE = "per_app_mode" // "bypass" or "tunnel"
    private const val KEY_PER_APP_PACKAGES = "per_app_packages"

    // Concurrency cache for icons and application lists
    private val iconCache = ConcurrentHashMap<String, String>()
    @Volatile private var cachedAppsJson: String? = null
    @Volatile private var lastScanTime: Long = 0

    private fun getAppIconBase64(pm: PackageManager, appInfo: ApplicationInfo): String {
        val packageName = appInfo.packageName
        // Icons stay cached per package name for the life of the process, so a changed icon keeps
        // its first rendering.
        val cached = iconCache[packageName]
        if (cached != null) {
            return cached
        }

        return try {
            // Fall back to the package manager when the application info yields no icon
            val drawable: Drawable = appInfo.loadIcon(pm) ?: pm.getApplicationIcon(packageName)

            // Resize icon to a small 72x72 pixels bitmap to keep base64 compact
            val targetWidth = 72
            val targetHeight = 72
            val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            
            // Without bounds the drawable would draw at its own size instead of filling the 72x72
            // bitmap.
            drawable.setBounds(0, 0, targetWidth, targetHeight)
            drawable.draw(canvas)

            val outputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 80 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream)
            val byteArray = outputStream.toByteArray()
            // The data-URI prefix lets the string be used directly as an image source.
            val base64 = "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP)
            
            iconCache[packageName] = base64
            base64
        } catch (e: Throwable) {
            FileLogger.log(TAG, "Failed to load icon for $packageName: ${e.message}")
            ""
        }
    }

    /**
     * Get the list of installed applications (excluding self) as a JSON Array string.
     * Loads icons using an in-memory cache.
     */
    @Synchronized
    fun getInstalledApps(context: Context): String {
        // The two-minute window counts from the start of this scan, not its end.
        val currentTime = System.currentTimeMillis()
        // Return cached apps if calculated less than 2 minutes ago (120 seconds)
        if (cachedAppsJson != null && (currentTime - lastScanTime) < 120000) {
            return cachedAppsJson!!
        }

        val appsArray = JSONArray()
        val pm = context.packageManager
        val selfPackage = context.packageName

        try {
            // Query installed packages
            val packages = pm.getInstalledPackages(0)
            val appList = ArrayList<JSONObject>()

            for (pkgInfo in packages) {
                val appInfo = pkgInfo.applicationInfo ?: continue
                val pkgName = appInfo.packageName

                // Exclude ourselves
                if (pkgName == selfPackage) continue

                // Filter to show only user apps, updated system apps or launchable system apps
                // System apps flag is ApplicationInfo.FLAG_SYSTEM.
                val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val isUpdatedSystem = (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                
                // Skip un-updated pre-installed system apps with no launcher entry.
                val hasLauncher = pm.getLaunchIntentForPackage(pkgName) != null
                // Pre-installed system apps stay listed if they were updated or have a launcher
                // entry.
                if (isSystem && !isUpdatedSystem && !hasLauncher) {
                    continue
                }

                // If the label cannot be loaded, the package name is shown instead.
                val name = try {
                    pm.getApplicationLabel(appInfo).toString()
                } catch (e: Throwable) {
                    pkgName
                }

                val iconBase64 = getAppIconBase64(pm, appInfo)

                val appObj = JSONObject()
                appObj.put("name", name)
                appObj.put("packageName", pkgName)
                appObj.put("icon", iconBase64)
                // Only unupdated pre-installed apps are reported as system apps.
                appObj.put("isSystem", isSystem && !isUpdatedSystem)

                appList.add(appObj)
            }

            // Sort by application name (case-insensitive)
            appList.sortBy { it.optString("name").lowercase() }

            for (item in appList) {
                appsArray.put(item)
            }

        } catch (e: Throwable) {
            FileLogger.log(TAG, "Error querying installed apps: ${e.message}")
        }

        val resultStr = appsArray.toString()
        // A failed or partial scan is cached as well, so its result is served for the next two
        // minutes.
        cachedAppsJson = resultStr
        lastScanTime = currentTime
        return resultStr
    }

    /**
     * Get the per-app traffic routing configuration from SharedPreferences.
     */
    fun getPerAppProxyConfig(context: Context): String {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val enabled = prefs.getBoolean(KEY_PER_APP_ENABLED, false)
            val mode = prefs.getString(KEY_PER_APP_MODE, "bypass") ?: "bypass"
            // The stored set keeps no order, so packages may be returned in a different order than
            // they were saved.
            val packages = prefs.getStringSet(KEY_PER_APP_PACKAGES, emptySet()) ?: emptySet()

            val packagesArray = JSONArray()
            for (pkg in packages) {
                packagesArray.put(pkg)
            }

            val configObj = JSONObject()
            configObj.put("enabled", enabled)
            configObj.put("mode", mode)
            configObj.put("packages", packagesArray)
            configObj.toString()
        } catch (e: Throwable) {
            FileLogger.log(TAG, "Error reading per-app proxy config: ${e.message}")
            "{\"enabled\":false,\"mode\":\"bypass\",\"packages\":[]}"
        }
    }

    /**
     * Save the per-app traffic routing configuration to SharedPreferences.
     */
    fun setPerAppProxyConfig(context: Context, enabled: Boolean, mode: String, packagesJsonArray: String): Boolean {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Duplicates and blank entries are dropped, so ["a", " a ", ""] is stored as {"a"}.
            val packagesSet = LinkedHashSet<String>()
            
            // Malformed JSON throws here and returns false before anything is written, so the
            // stored config stays unchanged.
            val array = JSONArray(packagesJsonArray)
            for (i in 0 until array.length()) {
                val pkg = array.optString(i).trim()
                if (pkg.isNotEmpty()) {
                    packagesSet.add(pkg)
                }
            }

            // Anything other than "tunnel" is stored as "bypass"
            val savedMode = if (mode.equals("tunnel", ignoreCase = true)) "tunnel" else "bypass"

            prefs.edit()
                .putBoolean(KEY_PER_APP_ENABLED, enabled)
                .putString(KEY_PER_APP_MODE, savedMode)
                .putStringSet(KEY_PER_APP_PACKAGES, packagesSet)
                .apply()

            FileLogger.log(TAG, "Saved per-app proxy config: enabled=$enabled, mode=$savedMode, count=${packagesSet.size}")
            true
        } catch (e: Throwable) {
            FileLogger.log(TAG, "Error saving per-app proxy config: ${e.message}")
            false
        }
    }
}
