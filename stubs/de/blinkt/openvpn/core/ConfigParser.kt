// Stand-in for ConfigParser of the OpenVPN for Android library (no registry here serves it):
// a small parser of the OpenVPN client config text, for the options the app reads.
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.Reader

class ConfigParser {
    class ConfigParseError(reason: String) : Exception(reason)

    private val options = HashMap<String, List<String>>()
    private val blocks = HashMap<String, String>()

    fun parseConfig(reader: Reader) {
        val lines = reader.readLines().map { it.trim() }
        var i = 0
        while (i < lines.size) {
            val line = lines[i++]
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
            val tag = Regex("<([\\w-]+)>").matchEntire(line)?.groupValues?.get(1)
            if (tag != null) {
                val end = lines.subList(i, lines.size).indexOf("</$tag>")
                if (end < 0) throw ConfigParseError("No closing tag </$tag>")
                blocks[tag.lowercase()] = lines.subList(i, i + end).joinToString("\n")
                i += end + 1
                continue
            }
            // Arguments are split on whitespace only, and only the first line of each option is
            // kept. The library's parser also reads quoted arguments and turns every remote into a
            // connection of the profile.
            val args = line.split(Regex("\\s+"))
            // The first remote is the one used
            options.putIfAbsent(args[0].lowercase(), args)
        }
    }

    fun convertProfile(): VpnProfile {
        val remote = options["remote"] ?: throw ConfigParseError("No remote in the config")
        val profile = VpnProfile("converted Profile")
        profile.mServerName = remote.getOrNull(1) ?: throw ConfigParseError("remote names no host")
        remote.getOrNull(2)?.let { profile.mServerPort = it }
        val proto = remote.getOrNull(3) ?: options["proto"]?.getOrNull(1) ?: "udp"
        profile.mUseUdp = !proto.startsWith("tcp")
        profile.mClientCertFilename = fileOrInline("cert")
        profile.mClientKeyFilename = fileOrInline("key")
        if (options.containsKey("auth-user-pass") || blocks.containsKey("auth-user-pass")) {
            val hasCertAndKey = profile.mClientCertFilename != null && profile.mClientKeyFilename != null
            profile.mAuthenticationType =
                if (hasCertAndKey) VpnProfile.TYPE_USERPASS_CERTIFICATES else VpnProfile.TYPE_USERPASS
        }
        options["verify-x509-name"]?.let {
            profile.mCheckRemoteCN = true
            profile.mX509AuthType = when (it.getOrNull(2)) {
                "name" -> 2
                "name-prefix" -> 3
                else -> 1
            }
        }
        if (options.containsKey("remote-cert-tls")) profile.mCheckRemoteCN = true
        return profile
    }

    private fun fileOrInline(name: String): String? =
        blocks[name]?.let { "[[INLINE]]$it" } ?: options[name]?.getOrNull(1)
}
