package com.pelranex.android.vpn

import android.util.Log
import io.github.dovecoteescapee.byedpi.core.ByeDpiProxy
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Программная проба: поднимает ByeDPI с заданными аргументами на отдельном
 * тестовом порту, проверяет, проходит ли TLS-рукопожатие до YouTube и
 * других целей, и выгружает прокси.
 *
 * Все строки логируются в logcat (тег `PelranexTest`), чтобы
 * можно было потом вытащить: `adb logcat -s PelranexTest`.
 */
object StrategyTester {

    private const val TAG = "PelranexTest"
    private const val TEST_PORT = 10809
    /** Первичная цель: если её не пробить, считаем стратегию нерабочей. */
    private const val PRIMARY_HOST = "www.youtube.com"
    /** Дополнительные цели — чисто для диагностики в логах, не для решения. */
    private val secondaryHosts = listOf("rutracker.org")

    suspend fun test(args: List<String>): Boolean = withContext(Dispatchers.IO) {
        val proxy = ByeDpiProxy()
        val fullArgs = buildList {
            // The first entry fills the argv[0] slot that the argument parser skips.
            add("ciadpi")
            add("-i"); add("127.0.0.1")
            add("-p"); add(TEST_PORT.toString())
            addAll(args)
        }.toTypedArray()

        Log.i(TAG, "=== Тест стратегии: ${args.joinToString(" ")}")

        // startProxy blocks until the proxy is stopped, so it runs in its own child coroutine
        // while this one probes.
        val job = launch {
            try {
                proxy.startProxy(fullArgs)
            } catch (t: Throwable) {
                Log.e(TAG, "proxy start fail: ${t.message}")
            }
        }
        // Nothing signals when the proxy is listening; the probes assume 600 ms is enough for it
        // to bind TEST_PORT.
        delay(600)

        var ok = false
        try {
            ok = probeTls(PRIMARY_HOST)
            // Secondary results only go to the log; only the primary host decides the return
            // value.
            for (h in secondaryHosts) probeTls(h)
            Log.i(
                TAG,
                if (ok) ">>> РАБОТАЕТ (YouTube): ${args.joinToString(" ")}"
                else "    YouTube не пробила: ${args.joinToString(" ")}"
            )
        } finally {
            // The proxy is stopped first so the blocking startProxy call returns, then the job is
            // cancelled; any stop error is ignored so cleanup always finishes.
            try { proxy.stopProxy() } catch (_: Throwable) {}
            job.cancel()
            // The short pause gives the port time to be released before the next test binds it
            // again.
            delay(150)
        }

        ok
    }

    /**
     * Пытается выполнить TLS-рукопожатие до `host:443` через локальный SOCKS-прокси.
     * Возвращает true, если хендшейк удался; любая ошибка считается неуспешной пробой.
     */
    private fun probeTls(host: String): Boolean {
        var sock: Socket? = null
        return try {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", TEST_PORT))
            val raw = Socket(proxy)
            sock = raw
            raw.soTimeout = 5000
            // An unresolved address makes the SOCKS proxy resolve the host name instead of the
            // device.
            raw.connect(InetSocketAddress.createUnresolved(host, 443), 5000)

            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // With autoClose true, closing the SSL socket also closes the raw socket.
            val ssl = factory.createSocket(raw, host, 443, true) as SSLSocket
            ssl.soTimeout = 5000
            ssl.startHandshake()
            ssl.close()
            Log.i(TAG, "    $host:443 — handshake OK")
            true
        } catch (t: Throwable) {
            Log.i(TAG, "    $host:443 — $t")
            // On failure the raw socket is closed here, since the SSL wrapper may never have been
            // created.
            try { sock?.close() } catch (_: Throwable) {}
            false
        }
    }
}
