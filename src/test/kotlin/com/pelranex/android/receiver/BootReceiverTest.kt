/*
 * Tests that a boot broadcast, delivered through the receiver the manifest registers, starts
 * PelranexVpnService with ACTION_START only when the autostart preference is on, and that a
 * broadcast with another action starts nothing.
 */
package com.pelranex.android.receiver

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelranex.android.PelranexApplication
import com.pelranex.android.freshState
import com.pelranex.android.vpn.PelranexVpnService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app get() = ApplicationProvider.getApplicationContext<PelranexApplication>()

    /** Delivered as Android does, through the receiver the manifest registers. */
    private fun broadcast(intent: Intent): Intent? {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the receiver started no service; each call takes the next started service from
        // the shadow's queue.
        return shadowOf(app).nextStartedService
    }

    private fun boot() = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)

    @Test
    fun bootWithAutostartOnStartsTheVpn() {
        runBlocking { freshState().setAutostartSync(true) }
        val started = broadcast(boot())!!
        assertEquals(ComponentName(app, PelranexVpnService::class.java), started.component)
        assertEquals(PelranexVpnService.ACTION_START, started.action)
    }

    @Test
    fun otherActionOrAutostartOffStartsNothing() {
        val prefs = freshState()
        // freshState leaves autostart off, so a boot here must start nothing.
        assertNull(broadcast(boot()))
        runBlocking { prefs.setAutostartSync(true) }
        // The explicit component makes the broadcast reach the receiver whatever its action, so
        // null here comes from the receiver ignoring the action, not from failed delivery.
        assertNull(broadcast(Intent("other").setComponent(ComponentName(app, BootReceiver::class.java))))
    }
}
