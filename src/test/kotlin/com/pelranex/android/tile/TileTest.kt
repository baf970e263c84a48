/*
 * Binds PelranexTileService with a fake quick-settings host. It checks that the tile's state
 * follows PelranexVpnService.isRunning, and what a click does: it sends a stop while the VPN is
 * active, opens MainActivity while VPN consent is missing, and otherwise starts the VPN with the
 * saved strategy. The reset saves uni3 so that the start intent's extra can be checked. The
 * after-hook clears isRunning because that flag is shared companion state.
 */
package com.pelranex.android.tile

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import com.pelranex.android.MainActivity
import com.pelranex.android.PelranexApplication
import com.pelranex.android.eventually
import com.pelranex.android.freshState
import com.pelranex.android.vpn.PelranexVpnService
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TileTest {
    @Before fun reset() { runBlocking { freshState().setSavedStrategy("uni3") } }
    @After fun stopVpn() { PelranexVpnService.isRunning.value = false }

    /**
     * The system UI binds a tile with its IQSService; Robolectric's ShadowTileService does not
     * shadow startActivityAndCollapse(PendingIntent), which calls it. This one sends the
     * PendingIntent, as the system UI does.
     */
    private fun bindIntent(): Intent {
        // A dynamic proxy implements IQSService: only startActivity does anything, sending the
        // PendingIntent passed as its second argument, and every call returns null.
        val qs = Proxy.newProxyInstance(IQSService::class.java.classLoader, arrayOf(IQSService::class.java)) { _, m, a ->
            if (m.name == "startActivity") (a[1] as PendingIntent).send()
            null
        } as IQSService
        // TileService's onBind reads the binder from the "service" extra, and attachInterface
        // makes IQSService.Stub.asInterface return the proxy itself rather than a remote wrapper.
        return Intent().putExtras(Bundle().apply { putBinder("service", Binder().apply { attachInterface(qs, IQSService::class.java.name) }) })
    }

    @Test
    fun tileFollowsVpnAndClickStopsStartsOrAsksForConsent() {
        val app = ApplicationProvider.getApplicationContext<PelranexApplication>()
        val tile = Robolectric.buildService(PelranexTileService::class.java, bindIntent()).create().bind().get()
        val vpn = ComponentName(app, PelranexVpnService::class.java)
        tile.onStartListening()
        PelranexVpnService.isRunning.value = true
        eventually { tile.qsTile.state == Tile.STATE_ACTIVE }

        tile.onClick()
        shadowOf(app).nextStartedService.let {
            assertEquals(vpn, it.component)
            assertEquals(PelranexVpnService.ACTION_STOP, it.action)
        }

        PelranexVpnService.isRunning.value = false
        eventually { tile.qsTile.state == Tile.STATE_INACTIVE }

        // A non-null prepare result means consent is still needed, so the click must open
        // MainActivity and start no service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        tile.onClick()
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
        assertNull(shadowOf(app).nextStartedService)

        ShadowVpnService.setPrepareResult(null)
        tile.onClick()
        var started: Intent? = null
        // Polled rather than read once, since this start may be issued after onClick returns.
        eventually { shadowOf(app).nextStartedService?.also { started = it } != null }
        assertEquals(vpn, started!!.component)
        assertEquals(PelranexVpnService.ACTION_START, started!!.action)
        assertEquals("uni3", started!!.getStringExtra(PelranexVpnService.EXTRA_STRATEGY_ID))
    }
}
