package com.pelranex.android

import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import com.pelranex.android.tile.PelranexTileService
import com.pelranex.android.ui.viewmodel.MainViewModel
import com.pelranex.android.utils.PreferencesManager
import com.pelranex.android.vpn.PelranexVpnService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Runs the main looper, its clock keeping pace with real time, until [condition] holds: for work
 * that crosses to other threads.
 */
fun eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idleFor moves the looper's clock 20 ms and runs what falls due. The real sleep below
        // gives other threads the same 20 ms, so the two clocks keep pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        // Checked after the condition, so a condition that first holds at the deadline still
        // passes. Otherwise this throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** The view model that the scenario's MainActivity gets from Hilt. */
fun ActivityScenario<out Activity>.mainViewModel(): MainViewModel {
    lateinit var vm: MainViewModel
    // onActivity runs the block on the main thread and returns after it, so vm is assigned before
    // it is read.
    onActivity { vm = ViewModelProvider(it as ComponentActivity)[MainViewModel::class.java] }
    return vm
}

/**
 * The app's singleton preferences, as a fresh install has them, an empty VPN log and VPN consent
 * given: under Robolectric these outlive each test's application.
 */
fun freshState(): PreferencesManager {
    // The prefs field of any service reaches the one singleton. The tile service is only a way to
    // get at it.
    val prefs = Robolectric.buildService(PelranexTileService::class.java).create().get().prefs
    runBlocking {
        prefs.setAutostartSync(false)
        prefs.setWatchdog(true)
        prefs.setSavedStrategy("combo")
        prefs.setFavoriteStrategy(null)
        prefs.setSplitMode("off")
        // Toggling a listed app takes it off the list, so this leaves the split list empty.
        prefs.splitAppsNow().forEach { prefs.toggleSplitApp(it) }
        prefs.setCustomArgs("")
        prefs.setIpv6Enabled(false)
        prefs.setBlockQuic(true)
    }
    PelranexVpnService.logLine.resetReplayCache()
    // A null prepare result means consent is already given.
    ShadowVpnService.setPrepareResult(null)
    return prefs
}
