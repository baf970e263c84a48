// Stand-in for the native tun2socks bridge (TProxyService), which no registry reachable here serves.
// A tun2socks bridge is a packet-level network stack over a TUN device; this plain stand-in only
// checks the YAML config that vpn/PelranexVpnService writes and holds the TUN fd until stopped.
package io.github.dovecoteescapee.byedpi.core

import java.io.File

object TProxyService {
    @Volatile private var tunFd: Int? = null

    /** Throws when the config names no socks5 address and port. */
    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int) {
        val socks5 = mutableMapOf<String, String>()
        var section = ""
        for (line in File(configPath).readLines()) {
            val text = line.substringBefore('#').trimEnd()
            if (text.isBlank()) continue
            val key = text.substringBefore(':').trim()
            val value = text.substringAfter(':', "").trim().trim('"', '\'')
            if (!text[0].isWhitespace()) section = key
            else if (section == "socks5") socks5[key] = value
        }
        val address = socks5["address"]
        val port = socks5["port"]?.toIntOrNull()
        require(!address.isNullOrEmpty() && port != null && port in 1..65535) {
            "config $configPath names no socks5 address and port"
        }
        // Only keeps the fd; unlike the native service, no tunnel runs.
        tunFd = fd
    }

    @JvmStatic
    fun TProxyStopService() {
        tunFd = null
    }
}
