/*
 * Starts the VPN service in the foreground when the device finishes booting, including the locked
 * boot phase, but only if the autostart flag in the pelranex_boot preferences is true.
 */
package com.pelranex.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.pelranex.android.vpn.PelranexVpnService

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action returns without doing anything.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED
            && intent.action != Intent.ACTION_LOCKED_BOOT_COMPLETED
        ) return

        // Only start if the user explicitly enabled autostart
        val prefs = context.getSharedPreferences("pelranex_boot", Context.MODE_PRIVATE)
        if (prefs.getBoolean("autostart", false)) {
            val serviceIntent = Intent(context, PelranexVpnService::class.java).apply {
                action = PelranexVpnService.ACTION_START
            }
            // A foreground start is used because the receiver runs in the background after boot.
            ContextCompat.startForegroundService(context, serviceIntent)
        }
    }
}
