// Stand-in for LogItem of the OpenVPN for Android library (no registry here serves it).
package de.blinkt.openvpn.core

import android.content.Context

class LogItem(private val message: String) {
    fun getString(context: Context?): String = message
}
