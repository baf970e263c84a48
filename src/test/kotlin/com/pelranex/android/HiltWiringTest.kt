/*
 * Checks, under Robolectric, that the dependency graph injects the VPN, tile and root services,
 * and that MainActivity gets a view model whose setter writes to the same preferences instance the
 * services read.
 */
package com.pelranex.android

import androidx.test.core.app.ActivityScenario
import com.pelranex.android.service.PelranexService
import com.pelranex.android.tile.PelranexTileService
import com.pelranex.android.vpn.PelranexVpnService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiltWiringTest {
    /**
     * Preferences outlive each test's application, so freshState restores their defaults,
     * including QUIC blocking on, which the first assertion relies on.
     */
    @Before fun reset() { freshState() }

    @Test
    fun componentBuildsViewModelAndInjectsServicesWithOneSharedPreferences() {
        val vpn = Robolectric.buildService(PelranexVpnService::class.java).create().get()
        val tile = Robolectric.buildService(PelranexTileService::class.java).create().get()
        val root = Robolectric.buildService(PelranexService::class.java).create().get()
        assertNotNull(vpn.strategyRepository)
        assertNotNull(root.processManager)
        assertSame(vpn.prefs, tile.prefs)
        assertTrue(runBlocking { vpn.prefs.blockQuicNow() })

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.mainViewModel().setBlockQuic(false)
            // Polled rather than read once, because the write may finish only after the main
            // looper goes idle.
            eventually { !runBlocking { vpn.prefs.blockQuicNow() } }
        }
    }
}
