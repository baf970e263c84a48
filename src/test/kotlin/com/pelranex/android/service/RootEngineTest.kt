package com.pelranex.android.service

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelranex.android.eventually
import com.pelranex.android.freshState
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

    private fun ProcessManager.log() = logLine.replayCache.map { it.substringAfter("] ") }

    /** True when [markers] start lines of the log in this order. */
    private fun ProcessManager.logged(vararg markers: String): Boolean {
        var from = 0
        val log = log()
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
        assertFalse(pm.log().any { it.startsWith("✗") })

        controller.withIntent(Intent(start()).setAction(PelranexService.ACTION_STOP)).startCommand(0, 2)
        eventually { "■ Остановлено" in pm.log() && shadowOf(controller.get()).isStoppedBySelf }
        assertFalse(pm.isRunning.value)
        assertEquals(ProcessManager.Status.STOPPED, pm.status.value)
        controller.destroy()
    }

    @Test
    fun withWatchdogOffAnExitedNfqwsIsNotRestarted() {
        val controller = Robolectric.buildService(PelranexService::class.java, start()).create()
        val pm = controller.get().processManager
        pm.watchdogEnabled = false
        controller.startCommand(0, 1)
        eventually { pm.logged("$ nfqws", "! nfqws завершился") && pm.status.value == ProcessManager.Status.STOPPED }
        assertFalse(pm.isRunning.value)
        assertTrue(pm.log().none { it.startsWith("↺") })
        controller.destroy()
    }
}
