/*
 * Drives PelranexService through Robolectric's service controller and reads ProcessManager's
 * replayed log to check the root engine's lifecycle. A start applies the iptables chain and
 * launches nfqws, the watchdog restarts an nfqws that exits unless it is switched off, and a stop
 * ends the run. Every test waits with eventually, because the engine works on other threads. One
 * test places an executable script at /system/bin/nfqws and uses iptables counters to check that
 * traffic to port 80 reaches the NFQUEUE rule.
 */
package com.pelranex.android.service

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelranex.android.eventually
import com.pelranex.android.freshState
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs as root with `su` present and no /system/bin/nfqws, so nfqws exits at once. */
@RunWith(RobolectricTestRunner::class)
class RootEngineTest {
    @Before fun reset() { freshState() }

    private fun start() = Intent(ApplicationProvider.getApplicationContext(), PelranexService::class.java)
        .setAction(PelranexService.ACTION_START)
        .putExtra(PelranexService.EXTRA_STRATEGY_ID, "t")
        .putExtra(PelranexService.EXTRA_STRATEGY_NAME, "Тест")
        .putExtra(PelranexService.EXTRA_STRATEGY_ARGS, arrayOf("--dpi-desync=fake", "--dpi-desync-ttl=4"))

    /**
     * Cuts each replayed line up to and including its first "] ", so markers match without that
     * prefix; a line without one stays whole.
     */
    private fun ProcessManager.log() = logLine.replayCache.map { it.substringAfter("] ") }

    /** True when [markers] start lines of the log in this order. */
    private fun ProcessManager.logged(vararg markers: String): Boolean {
        var from = 0
        val log = log()
        // Each search starts just after the previous match, so the markers must appear in order
        // but may have other lines between them; for the log [a, x, b], the markers (a, b) match
        // and (b, a) do not.
        return markers.all { m -> (from until log.size).firstOrNull { log[it].startsWith(m) }?.also { from = it + 1 } != null }
    }

    @Test
    fun startRunsNfqwsUnderRootWatchdogRestartsItAndStopEndsIt() {
        val controller = Robolectric.buildService(PelranexService::class.java, start()).create().startCommand(0, 1)
        val pm = controller.get().processManager
        eventually {
            pm.logged("→ Запуск: Тест", "→ iptables: цепочка PELRANEX применена",
                "$ nfqws --dpi-desync=fake --dpi-desync-ttl=4 ...", "! nfqws завершился", "↺ Watchdog: перезапуск #1")
        }
        // No line may start with ✗ during the start and the restart.
        assertFalse(pm.log().any { it.startsWith("✗") })

        controller.withIntent(Intent(start()).setAction(PelranexService.ACTION_STOP)).startCommand(0, 2)
        eventually { "■ Остановлено" in pm.log() && shadowOf(controller.get()).isStoppedBySelf }
        assertFalse(pm.isRunning.value)
        assertEquals(ProcessManager.Status.STOPPED, pm.status.value)
        controller.destroy()

        // A later start, in a new service, has its watchdog again.
        val again = Robolectric.buildService(PelranexService::class.java, start()).create().startCommand(0, 1)
        // Still read through the first service's pm, so the new service must log through the same
        // ProcessManager. Anchoring at the earlier stop line makes the nfqws and restart markers
        // count only when they come after it.
        eventually { pm.logged("■ Остановлено", "$ nfqws", "↺ Watchdog: перезапуск #1") }
        again.withIntent(Intent(start()).setAction(PelranexService.ACTION_STOP)).startCommand(0, 2)
        eventually { pm.log().count { it == "■ Остановлено" } == 2 }
        again.destroy()
    }

    /** A stand-in nfqws at the app's path runs until it is killed. */
    @Test
    fun stopEndsARunningNfqwsWhoseQueueGetsEachConnectionsFirstPackets() {
        val system = File("/system")
        // Records whether /system existed, so the finally block removes only what this test
        // created.
        val madeSystem = !system.exists()
        val nfqws = File(system, "bin/nfqws").apply { parentFile.mkdirs(); writeText("#!/bin/sh\nsleep 20\n"); setExecutable(true) }
        try {
            val controller = Robolectric.buildService(PelranexService::class.java, start()).create().startCommand(0, 1)
            val pm = controller.get().processManager
            eventually { pm.logged("$ nfqws") && pm.status.value == ProcessManager.Status.RUNNING }

            // A request to port 80 here: its packets after the SYN are queued for nfqws as well.
            ServerSocket(80, 1, InetAddress.getLoopbackAddress()).use { server ->
                Socket(server.inetAddress, 80).use { it.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".toByteArray()) }
                server.accept().use { it.getInputStream().readBytes() }
            }
            val rules = ProcessBuilder("iptables", "-t", "mangle", "-L", "PELRANEX", "-v", "-x", "-n").start()
                .inputStream.bufferedReader().readLines()
            // Takes the packet counter, the first column of iptables' verbose exact listing, from
            // the NFQUEUE rule for ports 80 and 443.
            val queued = rules.first { "NFQUEUE" in it && "dports 80,443" in it }.trim().substringBefore(" ").toInt()
            // At least three packets must have matched this rule; the full listing is the failure
            // message.
            assertTrue(rules.joinToString("\n"), queued >= 3)

            controller.withIntent(Intent(start()).setAction(PelranexService.ACTION_STOP)).startCommand(0, 2)
            eventually { "■ Остановлено" in pm.log() }
            // Gives a late exit report or watchdog restart time to appear before the check below.
            Thread.sleep(300)
            // A stop must leave no line starting with ! or ↺, the marks that the exit and restart
            // lines in the first test carry.
            assertTrue(pm.log().toString(), pm.log().none { it.startsWith("!") || it.startsWith("↺") })
            controller.destroy()
        } finally {
            if (madeSystem) system.deleteRecursively() else nfqws.delete()
        }
    }

    @Test
    fun withWatchdogOffAnExitedNfqwsIsNotRestarted() {
        val controller = Robolectric.buildService(PelranexService::class.java, start()).create()
        val pm = controller.get().processManager
        // Set after create but before startCommand, so the run begins with the watchdog already
        // off.
        pm.watchdogEnabled = false
        controller.startCommand(0, 1)
        eventually { pm.logged("$ nfqws", "! nfqws завершился") && pm.status.value == ProcessManager.Status.STOPPED }
        assertFalse(pm.isRunning.value)
        assertTrue(pm.log().none { it.startsWith("↺") })
        controller.destroy()
    }
}
