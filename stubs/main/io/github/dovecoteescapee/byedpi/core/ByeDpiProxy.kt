// Stand-in for the native ciadpi engine behind ByeDpiProxy, which no registry reachable here serves.
// Written from the app's callers (vpn/PelranexVpnService, vpn/StrategyTester): a plain SOCKS5 proxy
// (RFC 1928: no auth, CONNECT to IPv4 / IPv6 / domain) on the -i/-p address. The desync options of
// model/StrategyRepository are accepted and NOT applied: packet-level desync needs raw sockets,
// which the JVM lacks.
package io.github.dovecoteescapee.byedpi.core

import java.io.DataInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class ByeDpiProxy {
    @Volatile private var server: ServerSocket? = null
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    /** Blocks while the proxy listens; 0 after [stopProxy], non-zero at once on a bad option or bind failure. */
    fun startProxy(args: Array<String>, log: ((String) -> Unit)? = null): Int {
        var host = "127.0.0.1"
        var port = 1080
        var i = 1
        // Parsing starts at index 1, skipping the program name. It accepts only --block-quic,
        // --auto= and the options in VALUED, and returns 1 for anything else. The real ciadpi
        // accepts many more options, so strategy arguments outside this set fail only in this
        // stub.
        while (i < args.size) {
            val opt = args[i]
            when {
                opt == "--block-quic" || opt.startsWith("--auto=") -> i += 1
                opt in VALUED && i + 1 < args.size -> {
                    val value = args[i + 1]
                    if (opt == "-i") host = value
                    if (opt == "-p") port = value.toIntOrNull()?.takeIf { it in 0..65535 }
                        ?: return fail(log, "invalid port: $value")
                    i += 2
                }
                opt in VALUED -> return fail(log, "option needs a value: $opt")
                else -> return fail(log, "unknown option: $opt")
            }
        }

        val ss = ServerSocket()
        try {
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(InetAddress.getByName(host), port))
        } catch (e: IOException) {
            ss.close()
            return fail(log, "bind $host:$port failed: ${e.message}")
        }
        server = ss
        log?.invoke("listening on $host:${ss.localPort}")
        try {
            while (true) {
                val client = ss.accept()
                thread(isDaemon = true, name = "socks5-client") { serve(ss, client, log) }
            }
        } catch (e: IOException) {
            if (!ss.isClosed) return fail(log, "accept failed: ${e.message}").also { ss.close() }
        }
        return 0
    }

    /** Closes the listening socket and every open connection; does nothing when not running. */
    fun stopProxy() {
        server?.close()
        server = null
        sockets.forEach { runCatching { it.close() } }
    }

    private fun serve(ss: ServerSocket, client: Socket, log: ((String) -> Unit)?) {
        var remote: Socket? = null
        try {
            track(ss, client)
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()

            if (input.readUnsignedByte() != 5) return
            val methods = input.bytes(input.readUnsignedByte())
            if (0.toByte() !in methods) {
                output.write(byteArrayOf(5, 0xFF.toByte()))
                return
            }
            output.write(byteArrayOf(5, 0))

            val version = input.readUnsignedByte()
            val command = input.readUnsignedByte()
            input.readUnsignedByte() // reserved
            val addressType = input.readUnsignedByte()
            if (version != 5) return
            val target = when (addressType) {
                1 -> InetAddress.getByAddress(input.bytes(4)).hostAddress
                4 -> InetAddress.getByAddress(input.bytes(16)).hostAddress
                3 -> String(input.bytes(input.readUnsignedByte()), Charsets.US_ASCII)
                else -> return reply(output, ADDRESS_TYPE_NOT_SUPPORTED)
            }
            val port = input.readUnsignedShort()
            if (command != 1) return reply(output, COMMAND_NOT_SUPPORTED)

            val socket = Socket().also { remote = it }
            track(ss, socket)
            val code = try {
                socket.connect(InetSocketAddress(InetAddress.getByName(target), port), CONNECT_TIMEOUT_MS)
                SUCCEEDED
            } catch (e: IOException) {
                log?.invoke("connect $target:$port failed: $e")
                when (e) {
                    is ConnectException -> CONNECTION_REFUSED
                    is UnknownHostException, is NoRouteToHostException, is SocketTimeoutException -> HOST_UNREACHABLE
                    else -> GENERAL_FAILURE
                }
            }
            if (code != SUCCEEDED) return reply(output, code)
            reply(output, SUCCEEDED, socket.localAddress, socket.localPort)

            val upstream = thread(isDaemon = true, name = "socks5-relay") { relay(client, socket) }
            relay(socket, client)
            upstream.join()
        } catch (e: IOException) {
            if (!ss.isClosed) log?.invoke("connection from ${client.remoteSocketAddress} failed: $e")
        } finally {
            listOfNotNull(client, remote).forEach { runCatching { it.close() }; sockets.remove(it) }
        }
    }

    /** Registers an open socket so that stop closes it, closing it at once if stop already ran. */
    private fun track(ss: ServerSocket, socket: Socket) {
        sockets += socket
        if (ss.isClosed) socket.close()
    }

    private fun DataInputStream.bytes(count: Int) = ByteArray(count).also { readFully(it) }

    private fun relay(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
            to.shutdownOutput()
        } catch (_: IOException) {
            runCatching { from.close() }
            runCatching { to.close() }
        }
    }

    private fun reply(output: java.io.OutputStream, code: Int, bound: InetAddress? = null, port: Int = 0) {
        val addr = bound?.address ?: ByteArray(4)
        val type = if (bound == null || bound is Inet4Address) 1 else 4
        output.write(byteArrayOf(5, code.toByte(), 0, type.toByte()) + addr + byteArrayOf((port shr 8).toByte(), port.toByte()))
    }

    private fun fail(log: ((String) -> Unit)?, message: String): Int {
        log?.invoke(message)
        return 1
    }

    private companion object {
        val VALUED = setOf("-i", "-p", "--disorder", "--oob", "--split", "--fake", "--ttl", "--tls-sni", "--tlsrec")
        const val CONNECT_TIMEOUT_MS = 10_000
        const val SUCCEEDED = 0
        const val GENERAL_FAILURE = 1
        const val HOST_UNREACHABLE = 4
        const val CONNECTION_REFUSED = 5
        const val COMMAND_NOT_SUPPORTED = 7
        const val ADDRESS_TYPE_NOT_SUPPORTED = 8
    }
}
