package com.pelranex.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelranex.android.utils.PreferencesManager
import com.pelranex.android.vpn.PelranexVpnService
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A key pair and self-signed certificate for the names the hosts file points here, made once per JVM. */
private val serverContext: SSLContext by lazy {
    val pass = "changeit".toCharArray()
    val file = File(Files.createTempDirectory("tls").toFile(), "server.p12")
    val keytool = ProcessBuilder(
        System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "server",
        "-dname", "CN=www.youtube.com", "-ext", "SAN=dns:www.youtube.com,dns:discord.com,dns:rutracker.org",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "changeit",
    ).redirectErrorStream(true).start()
    check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
    val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
    file.parentFile.deleteRecursively()
    val trust = KeyStore.getInstance("PKCS12").apply { load(null) }
    trust.setCertificateEntry("server", keys.getCertificate("server"))
    SSLContext.getInstance("TLS").apply {
        init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers,
            null,
        )
    }
}

/**
 * A TLS server on 127.0.0.1:443 that answers any HTTP request with an empty 200, its certificate
 * trusted by the JVM's default SSL context and HTTPS socket factory until [close] restores them.
 */
private class TlsServer : Closeable {
    private val oldContext = SSLContext.getDefault()
    private val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val server = (serverContext.serverSocketFactory.createServerSocket() as SSLServerSocket).apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 443))
    }

    init {
        SSLContext.setDefault(serverContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(serverContext.socketFactory)
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: continue
                thread(isDaemon = true) {
                    runCatching {
                        client.use {
                            val request = it.inputStream.bufferedReader()
                            while (!request.readLine().isNullOrEmpty()) Unit
                            it.outputStream.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                        }
                    }
                }
            }
        }
    }

    override fun close() {
        server.close()
        SSLContext.setDefault(oldContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
    }
}

/** Runs the main looper for [ms] of real time. */
private fun idleMs(ms: Long) = (System.currentTimeMillis() + ms).let { end -> eventually { System.currentTimeMillis() > end } }

@RunWith(RobolectricTestRunner::class)
class AutoDetectTest {
    private lateinit var prefs: PreferencesManager
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun reset() { prefs = freshState() }

    @Test
    fun cancelStopsDetectionAndOtherwiseTheFirstPassingStrategyIsSelectedAndStarted() = TlsServer().use {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = scenario.mainViewModel()
            vm.selectStrategy("uni3")
            eventually { vm.selectedStrategyId.value == "uni3" && runBlocking { prefs.savedStrategy.first() } == "uni3" }

            vm.startAutoDetect()
            assertEquals("combo", vm.autoDetectProgress.value!!.current.id)
            idleMs(300) // the engine is listening by now, well before the 600 ms its probe waits
            vm.cancelAutoDetect()
            assertNull(vm.autoDetectProgress.value)
            idleMs(1500)
            assertEquals("uni3", vm.selectedStrategyId.value)
            assertEquals(PelranexVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
            assertNull(shadowOf(app).nextStartedService)

            vm.startAutoDetect()
            eventually { vm.autoDetectProgress.value == null }
            assertEquals("combo", vm.selectedStrategyId.value)
            val start = shadowOf(app).nextStartedService
            assertEquals(PelranexVpnService.ACTION_START, start.action)
            assertEquals("combo", start.getStringExtra(PelranexVpnService.EXTRA_STRATEGY_ID))
        }
    }

    @Test
    fun withNothingReachableNoStrategyPassesAndNothingStarts() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = scenario.mainViewModel()
            vm.selectStrategy("uni3")
            vm.startAutoDetect()
            assertNotNull(vm.autoDetectProgress.value)
            eventually(30_000) { vm.autoDetectProgress.value == null }
            assertEquals("uni3", vm.selectedStrategyId.value)
            assertNull(shadowOf(app).nextStartedService)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PingMonitorTest {
    @Before fun reset() { freshState() }

    @Test
    fun whileRunningTheServerGivesATimeAndNothingReachableGivesTheErrorReading() {
        PelranexVpnService.isRunning.value = true
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val vm = scenario.mainViewModel()
                val looper = shadowOf(Looper.getMainLooper())
                TlsServer().use {
                    looper.idleFor(Duration.ofSeconds(5))
                    eventually { vm.pingYoutube.value != -1L && vm.pingDiscord.value != -1L }
                    assertTrue(vm.pingYoutube.value!! >= 0 && vm.pingDiscord.value!! >= 0)
                }
                looper.idleFor(Duration.ofSeconds(5))
                eventually { vm.pingYoutube.value == null && vm.pingDiscord.value == null }
            }
        } finally {
            PelranexVpnService.isRunning.value = false
        }
    }
}
