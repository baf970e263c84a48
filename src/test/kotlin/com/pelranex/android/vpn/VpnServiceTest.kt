/*
 * Runs PelranexVpnService with the stubbed engine and VPN builder, and reads the companion's
 * logLine replay and isRunning flag to see how each start and stop went. start() clears the log,
 * delivers ACTION_START with a strategy id and waits until the VPN is up or stopped. stop() sends
 * a stop intent to the same controller and waits for both the flag and the stop line. The tests
 * cover the engine command line, the established interface, a SOCKS CONNECT, custom arguments,
 * split-tunnel modes and the ways a running VPN ends.
 */
package com.pelranex.android.vpn

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.pelranex.android.eventually
import com.pelranex.android.freshState
import com.pelranex.android.stubs.ShadowVpnServiceBuilder
import com.pelranex.android.utils.PreferencesManager
import com.pelranex.android.vpn.PelranexVpnService.Companion.ACTION_START
import com.pelranex.android.vpn.PelranexVpnService.Companion.EXTRA_STRATEGY_ID
import com.pelranex.android.vpn.PelranexVpnService.Companion.isRunning
import com.pelranex.android.vpn.PelranexVpnService.Companion.logLine
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var prefs: PreferencesManager
    /**
     * Holds the most recently started service, so each start() replaces what stop() acts on.
     */
    private var controller: ServiceController<PelranexVpnService>? = null

    @Before fun reset() { prefs = freshState() }

    /**
     * isRunning is shared companion state, so a VPN left running would leak into the next test.
     */
    @After fun stopVpn() { if (isRunning.value) stop() }

    private fun log() = logLine.replayCache.joinToString("\n")

    private fun vpnIntent(action: String) = Intent(app, PelranexVpnService::class.java).setAction(action)

    /** Delivers ACTION_START as the system does and waits until the VPN is up or torn down. */
    private fun start(strategyId: String = "combo") {
        // Cleared first, so a stop line from an earlier run cannot satisfy the wait below.
        logLine.resetReplayCache()
        controller = Robolectric.buildService(PelranexVpnService::class.java, vpnIntent(ACTION_START)
            .putExtra(EXTRA_STRATEGY_ID, strategyId)).create().startCommand(0, 1)
        // Either line ends the wait, so start() also returns after a failed start; callers then
        // check isRunning or the log.
        eventually { "✓ VPN активен" in log() || "■ VPN остановлен" in log() }
    }

    private fun stop(intent: Intent = vpnIntent(PelranexVpnService.ACTION_STOP)) {
        controller!!.withIntent(intent).startCommand(0, 2)
        eventually { !isRunning.value && "■ VPN остановлен" in log() }
    }

    /**
     * The interface the stubbed builder established last; this throws if none was established.
     */
    private fun established() = ShadowVpnServiceBuilder.lastEstablished!!

    @Test
    fun startRunsEngineInterfaceAndTunnelUntilTheNotificationsStop() {
        start()
        assertTrue(isRunning.value)
        // freshState turns QUIC blocking on, so --block-quic follows the listen address and port
        // 1090.
        assertTrue(log(), "$ ciadpi -i 127.0.0.1 -p 1090 --block-quic ..." in log())
        assertTrue(log(), "listening on 127.0.0.1:1090" in log())
        eventually { "tunnel: запущен ✓" in log() }
        with(established()) {
            assertEquals("PelranexPro", session)
            assertEquals(listOf("10.10.10.10/32"), addresses)
            assertEquals(listOf("0.0.0.0/0"), routes)
            assertEquals(listOf("1.1.1.1"), dnsServers)
            assertEquals(listOf(app.packageName), disallowedApps)
        }

        // A CONNECT through the engine reaches a server on this machine.
        ServerSocket(0).use { server ->
            thread { server.accept().use { it.getOutputStream().write(it.getInputStream().read()) } }
            // Connects through the engine at SOCKS_PORT; the server echoes one byte, so getting 42
            // back shows the CONNECT relayed data both ways.
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", PelranexVpnService.SOCKS_PORT))).use {
                it.connect(InetSocketAddress("127.0.0.1", server.localPort))
                it.getOutputStream().write(42)
                assertEquals(42, it.getInputStream().read())
            }
        }

        val notification = shadowOf(controller!!.get()).lastForegroundNotification
        assertEquals("Стоп", notification.actions.single().title)
        // Stops with the intent saved in the notification's single action, as tapping that action
        // would.
        stop(shadowOf(notification.actions.single().actionIntent).savedIntent)
        assertTrue(shadowOf(controller!!.get()).isStoppedBySelf)
    }

    @Test
    fun strategyComesFromCustomArgsOrFallsBackToTheFirst() {
        // QUIC blocking is turned off so that --split comes right after the port in the expected
        // command line.
        runBlocking { prefs.setBlockQuic(false); prefs.setCustomArgs("  --split \t 1+s  ") }
        start("custom")
        assertTrue(log(), "→ Запуск: Своя строка" in log())
        // Split on any whitespace: a blank or tab argument would be an option that the engine refuses.
        assertTrue(log(), "$ ciadpi -i 127.0.0.1 -p 1090 --split ..." in log() && isRunning.value)
        stop()

        runBlocking { prefs.setCustomArgs("   ") }
        // Blank custom arguments fall back to the first strategy, whose start line names Комбо.
        start("custom")
        assertTrue(log(), "→ Запуск: Комбо" in log())
    }

    @Test
    fun splitTunnelModesShapeTheInterface() {
        val browser = "org.example.browser"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = browser
            applicationInfo = ApplicationInfo().apply { packageName = browser }
        })
        runBlocking {
            prefs.setSplitMode("allow")
            // Toggles on an installed app, an app that is not installed and the app itself; only
            // the installed browser should end up allowed, and the missing app is logged as
            // skipped.
            listOf(browser, "org.example.missing", app.packageName).forEach { prefs.toggleSplitApp(it) }
        }
        start()
        assertEquals(listOf(browser), established().allowedApps)
        assertTrue(log(), "! пропущено (нет пакета): org.example.missing" in log())
        stop()

        // Toggling the browser again removes it and leaves allow mode with no usable app, so
        // everything is tunnelled and only the app itself is disallowed.
        runBlocking { prefs.toggleSplitApp(browser) }
        start()
        assertEquals(listOf(app.packageName), established().disallowedApps)
        assertTrue(log(), "! список 'только выбранные' пуст — туннелируем всё" in log())
        stop()

        // Disallow mode adds the browser after the app itself, and IPv6 adds a second address and
        // a second default route.
        runBlocking { prefs.setSplitMode("disallow"); prefs.toggleSplitApp(browser); prefs.setIpv6Enabled(true) }
        start()
        with(established()) {
            assertEquals(listOf(app.packageName, browser), disallowedApps)
            assertEquals(listOf("10.10.10.10/32", "fd00::1/128"), addresses)
            assertEquals(listOf("0.0.0.0/0", "::/0"), routes)
        }
    }

    @Test
    fun repeatedStartIsIgnoredAndRevokeDestroyOrEngineExitStopsTheVpn() {
        // The second start arrives while the first one is still setting up.
        controller = Robolectric.buildService(PelranexVpnService::class.java, vpnIntent(ACTION_START))
            .create().startCommand(0, 1).startCommand(0, 2)
        eventually { "✓ VPN активен" in log() }
        // Gives an error from the second start time to appear before the assertions.
        Thread.sleep(300)
        assertTrue(log(), isRunning.value && "✗" !in log())
        assertEquals(1, logLine.replayCache.count { "→ Запуск" in it })
        controller!!.get().onRevoke()
        eventually { !isRunning.value && "■ VPN остановлен" in log() }

        start()
        controller!!.destroy()
        eventually { !isRunning.value && "■ VPN остановлен" in log() }

        // An option outside what the stubbed engine parses makes it exit with code 1 at once, and
        // that exit must end the VPN.
        runBlocking { prefs.setCustomArgs("--no-such-option") }
        start("custom")
        eventually { "■ VPN остановлен" in log() }
        assertTrue(log(), "! ciadpi завершился (код 1)" in log())
        assertFalse(isRunning.value)
    }
}
