// Stand-in for Config of the WireGuard Android library (no registry here serves it):
// a small parser of the wg-quick text format.
package com.wireguard.config

import android.util.Base64
import java.io.InputStream

/**
 * The library's Config also gives the interface keys, the DNS servers and the peers, but this stub
 * keeps only the interface addresses. Its BadConfigException carries only a message, not the
 * library's section, location and reason.
 */
class Config private constructor(val `interface`: Interface) {
    class Interface(val addresses: List<InetNetwork>)

    companion object {
        @JvmStatic
        fun parse(stream: InputStream): Config {
            val sections = ArrayList<Pair<String, MutableMap<String, String>>>()
            for (raw in stream.bufferedReader().readLines()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    sections.add(line.substring(1, line.length - 1).trim() to HashMap())
                    continue
                }
                val section = sections.lastOrNull() ?: throw BadConfigException("Line outside a section: $line")
                if (!line.contains('=')) throw BadConfigException("[${section.first}] line without '=': $line")
                val key = line.substringBefore('=').trim().lowercase()
                val value = line.substringAfter('=').trim()
                section.second[key] = listOfNotNull(section.second[key], value).joinToString(",")
            }
            val iface = sections.firstOrNull { it.first.equals("Interface", true) }?.second
                ?: throw BadConfigException("Missing [Interface] section")
            checkKey("Interface", "PrivateKey", iface["privatekey"])
            val addresses = networks("Interface", "Address", iface["address"])
            if (addresses.isEmpty()) throw BadConfigException("[Interface] Address: missing")
            int("Interface", "ListenPort", iface["listenport"])
            val peers = sections.filter { it.first.equals("Peer", true) }
            // The library accepts a config with no [Peer] section, but this stub rejects it.
            if (peers.isEmpty()) throw BadConfigException("Missing [Peer] section")
            for ((_, peer) in peers) {
                checkKey("Peer", "PublicKey", peer["publickey"])
                networks("Peer", "AllowedIPs", peer["allowedips"])
                int("Peer", "PersistentKeepalive", peer["persistentkeepalive"])
            }
            return Config(Interface(addresses))
        }

        private fun list(value: String?) = value?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

        private fun networks(section: String, key: String, value: String?) = list(value).map {
            InetNetwork.parse(it) ?: throw BadConfigException("[$section] $key: not an address with a prefix: $it")
        }

        private fun int(section: String, key: String, value: String?) =
            value?.let { it.toIntOrNull() ?: throw BadConfigException("[$section] $key: not a number: $it") }

        private fun checkKey(section: String, key: String, value: String?) {
            if (value == null) throw BadConfigException("[$section] $key: missing")
            val bytes = try { Base64.decode(value, Base64.DEFAULT) } catch (e: IllegalArgumentException) { null }
            if (bytes?.size != 32) throw BadConfigException("[$section] $key: not a 32-byte base64 key")
        }
    }
}
