// Stand-in for GoBackend of the WireGuard Android library (no registry here serves it). The Go
// backend and its tunnel device are not rebuilt: this keeps each tunnel's state and tells the tunnel.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(context: Context) {
    private val states = HashMap<String, Tunnel.State>()

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP && config == null) throw IllegalArgumentException("No config for ${tunnel.getName()}")
        if (states[tunnel.getName()] != state) {
            states[tunnel.getName()] = state
            tunnel.onStateChange(state)
        }
        return state
    }
}
