/*
 * Sends each message to logcat and appends a timestamped, pid-tagged line to a GardaTecLog.txt
 * file in public Downloads and to one in the app's private files directory. log is synchronized on
 * the object, so concurrent callers, including the native reader thread, never interleave entries.
 * redirectNativeLogs takes effect once per process and feeds native stdout/stderr into log under
 * the NATIVE tag.
 */
package com.gardatec.android

import android.os.Environment
import android.os.Process
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

object FileLogger {

    @Synchronized
    fun log(tag: String, message: String, throwable: Throwable? = null) {
        // A throwable selects error level in logcat; without one the message is logged at info
        // level.
        if (throwable != null) {
            Log.e(tag, message, throwable)
        } else {
            Log.i(tag, message)
        }
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val pid = Process.myPid()
        val sb = StringBuilder()
        sb.append("[$timestamp] [pid:$pid] [$tag] $message\n")
        if (throwable != null) {
            sb.append(throwable.stackTraceToString())
            sb.append("\n")
        }
        val text = sb.toString()
        try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (downloadsDir != null) {
                downloadsDir.mkdirs()
                val logFile = File(downloadsDir, "GardaTecLog.txt")
                java.io.FileWriter(logFile, true).use { writer ->
                    writer.append(text)
                    writer.flush()
                }
            }
        } catch (e: Exception) {
            Log.w("FileLogger", "Failed to write to Downloads log: ${e.message}")
        }
        try {
            // Uses the service's files directory, else the current activity's; with neither
            // available, the private copy is skipped.
            val dir = GardaTecService.instance?.filesDir ?: MainActivity.currentActivity?.filesDir ?: return
            val logFile = File(dir, "GardaTecLog.txt")
            java.io.FileWriter(logFile, true).use { writer ->
                writer.append(text)
                writer.flush()
            }
        } catch (_: Exception) {
        }
    }

    private var nativeLoggingStarted = false

    @Synchronized
    fun redirectNativeLogs() {
        // Read and set under the same lock, so the pipe and reader thread are only created once.
        if (nativeLoggingStarted) return
        nativeLoggingStarted = true
        try {
            val pipe = android.system.Os.pipe()
            val readFd = pipe[0]
            val writeFd = pipe[1]

            // Redirect stdout (fd=1) and stderr (fd=2)
            android.system.Os.dup2(writeFd, 1)
            // Both fds now point at the pipe's write end, so native output arrives on readFd.
            android.system.Os.dup2(writeFd, 2)

            val inputStream = java.io.FileInputStream(readFd)
            val reader = java.io.BufferedReader(java.io.InputStreamReader(inputStream))

            thread(isDaemon = true, name = "NativeLogReader") {
                try {
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        log("NATIVE", line!!)
                    }
                } catch (_: Throwable) {
                }
            }

            log("FileLogger", "Native stdout/stderr redirection active for pid=${Process.myPid()}")
        } catch (t: Throwable) {
            log("FileLogger", "Failed to redirect native stdout/stderr: ${t.message}")
        }
    }
}
