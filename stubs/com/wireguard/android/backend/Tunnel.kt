// Stand-in for Tunnel of the WireGuard Android library (no registry here serves it).
package com.wireguard.android.backend

interface Tunnel {
    enum class State { DOWN, UP }

    fun getName(): String
    fun onStateChange(newState: State)
}
