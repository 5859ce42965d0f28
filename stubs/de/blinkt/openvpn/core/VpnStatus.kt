// Stand-in for VpnStatus of the OpenVPN for Android library (no registry here serves it):
// hands the engine's states and log lines to the listeners.
package de.blinkt.openvpn.core

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)
        fun setConnectedVPN(uuid: String?)
    }

    interface LogListener {
        fun newLog(logitem: LogItem?)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val logListeners = CopyOnWriteArrayList<LogListener>()
    @Volatile private var lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED

    /**
     * A listener added here gets nothing until the next update. The library's VpnStatus also calls
     * a new listener at once with the last state, and ignores a listener that was already added.
     */
    fun addStateListener(listener: StateListener) { stateListeners.add(listener) }
    fun removeStateListener(listener: StateListener) { stateListeners.remove(listener) }
    fun addLogListener(listener: LogListener) { logListeners.add(listener) }
    fun removeLogListener(listener: LogListener) { logListeners.remove(listener) }

    fun isVPNActive() = lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED

    fun updateStateString(state: String, message: String, level: ConnectionStatus) {
        lastLevel = level
        stateListeners.forEach { it.updateState(state, message, 0, level, null) }
        logInfo("$state: $message")
    }

    fun setConnectedVPN(uuid: String) { stateListeners.forEach { it.setConnectedVPN(uuid) } }

    fun logInfo(message: String) {
        val item = LogItem(message)
        logListeners.forEach { it.newLog(item) }
    }
}
