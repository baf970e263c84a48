package com.pelranex.android.service

import android.content.Intent
import android.os.IBinder

import com.pelranex.android.model.Strategy

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The root engine's service: hands start and stop to ProcessManager (nfqws through su).
 */
@AndroidEntryPoint
class PelranexService : Hilt_PelranexService() {

    companion object {
        const val ACTION_START = "com.pelranex.android.ROOT_START"
        const val ACTION_STOP  = "com.pelranex.android.ROOT_STOP"
        const val EXTRA_STRATEGY_ID   = "strategy_id"
        const val EXTRA_STRATEGY_NAME = "strategy_name"
        const val EXTRA_STRATEGY_ARGS = "strategy_args"
    }

    @Inject lateinit var processManager: ProcessManager

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // The service has no repository, so the whole strategy travels in the intent.
                val id = intent.getStringExtra(EXTRA_STRATEGY_ID) ?: "custom"
                val strategy = Strategy(
                    id,
                    intent.getStringExtra(EXTRA_STRATEGY_NAME) ?: id,
                    "",
                    intent.getStringArrayExtra(EXTRA_STRATEGY_ARGS)?.toList() ?: emptyList(),
                )
                scope.launch { processManager.start(strategy) }
            }
            ACTION_STOP -> scope.launch {
                processManager.stop()
                stopSelf()
            }
            else -> stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // ProcessManager is the app's singleton: its watchdog and log reader outlive this service.
        scope.cancel()
        super.onDestroy()
    }
}
