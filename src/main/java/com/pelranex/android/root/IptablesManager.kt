package com.pelranex.android.root

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Manages iptables -t mangle NFQUEUE rules for nfqws.
 * Adds rules that send TCP 80/443 and UDP 443 traffic to the NFQUEUE.
 *
 * IMPORTANT: Never touch nat/filter tables.
 * Always use mangle with NFQUEUE + --queue-bypass.
 */
@Singleton
class IptablesManager @Inject constructor(private val rootShell: RootShell) {

    /**
     * Every NFQUEUE rule uses this queue number, so the packet-processing side must listen on the
     * same queue.
     */
    private var queueNum = 0
    private val chain = "PELRANEX"

    /** Create the PELRANEX chain and add NFQUEUE rules. Must be run as root. */
    suspend fun apply(): RootShell.Result {
        // Cleaning up first makes apply repeatable; otherwise a second call would append a
        // duplicate OUTPUT jump and duplicate chain rules.
        cleanup() // remove stale rules first

        // Order matters: the ESTABLISHED,RELATED RETURN precedes the NFQUEUE rules, so established
        // flows skip the queue after their first six outgoing packets, which carry the handshake
        // and the request for nfqws. --queue-bypass lets packets through when nothing reads the queue.
        return rootShell.exec(
            // Create chain (ignore error if exists)
            "iptables -t mangle -N $chain 2>/dev/null || true",
            "ip6tables -t mangle -N $chain 2>/dev/null || true",

            // Skip established/related after their first six outgoing packets
            "iptables -t mangle -A $chain -m conntrack --ctstate ESTABLISHED,RELATED -m connbytes --connbytes-dir original --connbytes-mode packets --connbytes 7: -j RETURN",
            "ip6tables -t mangle -A $chain -m conntrack --ctstate ESTABLISHED,RELATED -m connbytes --connbytes-dir original --connbytes-mode packets --connbytes 7: -j RETURN",

            // HTTP and TLS — TCP ports 80 and 443
            "iptables -t mangle -A $chain -p tcp -m multiport --dports 80,443 -j NFQUEUE --queue-num $queueNum --queue-bypass",
            "ip6tables -t mangle -A $chain -p tcp -m multiport --dports 80,443 -j NFQUEUE --queue-num $queueNum --queue-bypass",

            // QUIC — UDP 443
            "iptables -t mangle -A $chain -p udp --dport 443 -j NFQUEUE --queue-num $queueNum --queue-bypass",
            "ip6tables -t mangle -A $chain -p udp --dport 443 -j NFQUEUE --queue-num $queueNum --queue-bypass",

            // Hook chain into OUTPUT
            "iptables -t mangle -A OUTPUT -j $chain",
            "ip6tables -t mangle -A OUTPUT -j $chain",
        )
    }

    /** Remove all PELRANEX chain rules. Must be run as root. */
    suspend fun cleanup() {
        // The OUTPUT jump must go before the chain can be deleted, and the chain must be flushed
        // before -X; errors are ignored so a missing chain does not matter.
        rootShell.exec(
            "iptables -t mangle -D OUTPUT -j $chain 2>/dev/null || true",
            "ip6tables -t mangle -D OUTPUT -j $chain 2>/dev/null || true",
            "iptables -t mangle -F $chain 2>/dev/null || true",
            "ip6tables -t mangle -F $chain 2>/dev/null || true",
            "iptables -t mangle -X $chain 2>/dev/null || true",
            "ip6tables -t mangle -X $chain 2>/dev/null || true",
        )
    }
}
