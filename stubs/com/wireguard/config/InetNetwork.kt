// Stand-in for InetNetwork of the WireGuard Android library (no registry here serves it):
// an address with its prefix length.
package com.wireguard.config

import java.net.Inet4Address
import java.net.InetAddress

class InetNetwork(val address: InetAddress, val mask: Int) {
    companion object {
        /** Parses "address/prefix" of an IP literal; names are not looked up. */
        fun parse(text: String): InetNetwork? {
            val literal = text.substringBefore('/')
            if (!literal.matches(Regex("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*"))) return null
            val address = try { InetAddress.getByName(literal) } catch (e: Exception) { return null }
            val mask = text.substringAfter('/', "").toIntOrNull() ?: return null
            return if (mask in 0..(if (address is Inet4Address) 32 else 128)) InetNetwork(address, mask) else null
        }
    }

    override fun toString() = "${address.hostAddress}/$mask"
}
