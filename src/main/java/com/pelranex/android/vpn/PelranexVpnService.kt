package com.pelranex.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.pelranex.android.model.Strategy
import com.pelranex.android.model.StrategyRepository
import com.pelranex.android.utils.PreferencesManager

import dagger.hilt.android.AndroidEntryPoint

import io.github.dovecoteescapee.byedpi.core.ByeDpiProxy
import io.github.dovecoteescapee.byedpi.core.TProxyService

import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Архитектура:
 *
 *  TUN → tun2socks → SOCKS5 127.0.0.1:1090 → ciadpi → интернет
 */
@AndroidEntryPoint
class PelranexVpnService : Hilt_PelranexVpnService() {

    companion object {
        const val ACTION_START = "com.pelranex.android.VPN_START"
        const val ACTION_STOP  = "com.pelranex.android.VPN_STOP"
        const val EXTRA_STRATEGY_ID = "strategy_id"

        const val CHANNEL_ID = "pelranex_vpn"
        const val NOTIF_ID   = 2

        const val SOCKS_PORT = 1090

        /**
         * Set true only inside start()'s locked section once both proxy and tunnel are up, and set
         * false by stop() after it releases the lock.
         */
        val isRunning = MutableStateFlow(false)
        /**
         * Every line goes through emit(), which adds a timestamp; replay = 500 lets a collector
         * that subscribes late still see the most recent 500 lines.
         */
        val logLine = MutableSharedFlow<String>(replay = 500, extraBufferCapacity = 200)
        val watchdogRestarts = MutableStateFlow(0)
    }

    @Inject lateinit var strategyRepository: StrategyRepository
    @Inject lateinit var prefs: PreferencesManager

    /**
     * A non-null value means the tunnel is up: startTun2Socks refuses to run again, and onDestroy
     * uses it to decide whether stop() is needed.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Non-null while ciadpi runs, or until stop() has joined or cancelled it.
     */
    private var proxyJob: Job? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Выставляется перед намеренным stop(), чтобы отличить его от краша. */
    private var stopping = false

    /**
     * Formats the prefix of each log line, e.g. a line emitted at 14:05:09 becomes "[14:05:09]
     * ...".
     */
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.getDefault())
    private val mutex = Mutex()

    /**
     * These four fields are copied from preferences at each start(), so a changed setting takes
     * effect only on the next start.
     */
    private var splitMode = "off"
    private var splitApps: Set<String> = emptySet()
    private var ipv6Enabled = false
    private var blockQuic = false

    private val byeDpiProxy = ByeDpiProxy()

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on CHANNEL_ID.
        createNotificationChannel()
    }

    // ── Intent routing ────────────────────────────────────────────────────────

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // On Android 14 and later the special-use foreground type is passed explicitly;
                // older versions use the two-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIF_ID, buildNotification("Запуск..."), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(NOTIF_ID, buildNotification("Запуск..."))
                }
                // An intent without the extra falls back to the "combo" strategy.
                val strategyId = intent.getStringExtra(EXTRA_STRATEGY_ID) ?: "combo"
                // The notification is posted at once, while the slower strategy lookup and setup
                // run on the IO scope.
                scope.launch { start(resolveStrategy(strategyId)) }
            }
            ACTION_STOP -> scope.launch { stop() }
            else        -> stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Called when the system revokes the VPN; the same teardown runs as for ACTION_STOP.
     */
    override fun onRevoke() {
        scope.launch { stop() }
    }

    /**
     * For "custom", the saved string is split on whitespace, e.g. "  -s1  -d 3 " gives raw "-s1
     * -d 3" and args [-s1, -d, 3]. A blank custom string falls through to a repository lookup, and
     * any unknown id falls back to the first entry of all.
     */
    private suspend fun resolveStrategy(id: String): Strategy {
        if (id == "custom") {
            val raw = prefs.customArgsNow().trim()
            val args = raw.split(Regex("\\s+")).filter { it.isNotBlank() }
            if (args.isNotEmpty()) {
                return Strategy("custom", "Своя строка", raw, args)
            }
        }
        return strategyRepository.getById(id) ?: strategyRepository.all.first()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    private suspend fun start(strategy: Strategy) {
        // Preferences are read before the lock is taken.
        splitMode  = prefs.splitModeNow()
        splitApps  = prefs.splitAppsNow()
        ipv6Enabled = prefs.ipv6EnabledNow()
        blockQuic  = prefs.blockQuicNow()

        try {
            // start and stop share this mutex, so teardown cannot interleave with half-finished
            // setup, and a repeated start waits for a setup in progress.
            mutex.withLock {
                // This return leaves start() entirely, so a duplicate start neither logs success
                // nor updates the notification.
                if (isRunning.value) return
                startProxy(strategy)
                startTun2Socks(strategy)
                isRunning.value = true
            }
            emit("✓ VPN активен")
            updateNotification("РАБОТАЕТ • ${strategy.name}")
        } catch (e: UnsatisfiedLinkError) {
            emit("✗ JNI ошибка (либа не загрузилась): ${e.message}")
            stop()
        } catch (e: Throwable) {
            emit("✗ Ошибка: ${e.javaClass.simpleName}: ${e.message}")
            stop()
        }
    }

    private suspend fun startProxy(strategy: Strategy) {
        if (proxyJob != null) throw IllegalStateException("Proxy already running")
        val args = buildCiadpiArgs(strategy)
        emit("→ Запуск: ${strategy.name}")
        emit("$ ciadpi ${args.drop(1).take(5).joinToString(" ")} ...")
        proxyJob = scope.launch(Dispatchers.IO) {
            try {
                // startProxy returns an exit code only when the proxy ends. The callback is not
                // suspending, so each output line is emitted from a new coroutine.
                val code = byeDpiProxy.startProxy(args) { line ->
                    scope.launch { emit(line) }
                }
                // Outside an intended stop, the proxy exiting on its own brings the whole VPN
                // down. stopping is checked again on Main because a stop may have begun in the
                // meantime.
                if (!stopping) {
                    emit("! ciadpi завершился (код $code)")
                    withContext(Dispatchers.Main) {
                        if (!stopping) stop()
                    }
                }
            } catch (e: Throwable) {
                emit("✗ ciadpi краш: ${e.javaClass.simpleName}: ${e.message}")
                withContext(Dispatchers.Main) { if (!stopping) stop() }
            }
        }
        // A fixed 800 ms pause before startTun2Socks points traffic at the proxy port.
        delay(800)
    }

    private fun startTun2Socks(strategy: Strategy) {
        if (tunFd != null) throw IllegalStateException("VPN already up")

        // The port comes from SOCKS_PORT, so it matches the -p argument given to ciadpi.
        val socksConfig = """
misc:
  task-stack-size: 81920
socks5:
  mtu: 8500
  address: 127.0.0.1
  port: $SOCKS_PORT
  udp: udp
""".trimIndent()

        // The same file in cacheDir is rewritten on every start.
        val cfgFile = File(cacheDir, "config.tmp")
        cfgFile.writeText(socksConfig)

        // A null result is turned into an exception, which start() catches; its stop() then shuts
        // down the proxy that is already running.
        val fd = buildVpnInterface() ?: throw IllegalStateException("VPN connection failed")
        // tunFd is stored before TProxyStartService runs, so a stop() after a later failure still
        // closes the descriptor.
        tunFd = fd
        scope.launch { emit("tunnel: старт fd=${fd.fd} → socks5://127.0.0.1:$SOCKS_PORT") }
        // Only the raw descriptor number is passed; the ParcelFileDescriptor stays here and is
        // closed in stop().
        TProxyService.TProxyStartService(cfgFile.absolutePath, fd.fd)
        scope.launch { emit("tunnel: запущен ✓") }
    }

    /**
     * Teardown order is tun2socks first, then the TUN descriptor, then the proxy. While stopping
     * is true, the proxy coroutine that wakes when stopProxy ends it does not call stop() again.
     * finally resets the flag, so a later unexpected proxy exit is noticed again.
     */
    private suspend fun stop() {
        mutex.withLock {
            stopping = true
            try {
                // Errors are swallowed so that one failing step does not skip the rest of the
                // teardown.
                try { TProxyService.TProxyStopService() } catch (_: Exception) {}
                tunFd?.close(); tunFd = null
                try { byeDpiProxy.stopProxy() } catch (_: Exception) {}
                // Ждём до 2 с, пока прокси-поток завершится.
                withTimeoutOrNull(2000) { proxyJob?.join() }
                // If the join timed out, the job is cancelled anyway and the reference dropped, so
                // a later startProxy is not blocked by its guard.
                proxyJob?.cancel(); proxyJob = null
            } finally {
                stopping = false
            }
        }
        // stopSelf runs on every path, including stops triggered by a failed start.
        isRunning.value = false
        emit("■ VPN остановлен")
        stopSelf()
    }

    private fun buildCiadpiArgs(strategy: Strategy): Array<String> {
        val args = mutableListOf("ciadpi", "-i", "127.0.0.1", "-p", SOCKS_PORT.toString())
        if (blockQuic) {
            args += "--block-quic"
        }
        args += strategy.args
        return args.toTypedArray()
    }

    // ── TUN devices ───────────────────────────────────────────────────────────

    private fun buildVpnInterface(): ParcelFileDescriptor? {
        return try {
            val b = Builder()
                .setSession("PelranexPro")
                .addAddress("10.10.10.10", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")

            // An IPv6 address, default route and DNS server are added only when the preference is
            // on.
            if (ipv6Enabled) {
                b.addAddress("fd00::1", 128)
                b.addRoute("::", 0)
                b.addDnsServer("2606:4700:4700::1111")
            }
            // setMetered exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
            applySplitTunnel(b)
            b.establish()
        } catch (e: Exception) {
            Log.e("PelranexVpnService", "buildVpnInterface", e)
            null
        }
    }

    /**
     * Split tunnel:
     *   "allow"    → туннелируем только выбранные пакеты (addAllowedApplication)
     *   "disallow" → исключаем выбранные пакеты и само приложение (addDisallowedApplication)
     *   иначе      → туннелируем всех, кроме самого приложения
     */
    private fun applySplitTunnel(b: VpnService.Builder) {
        // VpnService.Builder does not allow allowed and disallowed lists to be mixed, so "allow"
        // excludes this app only by never adding it.
        val self = applicationContext.packageName
        when (splitMode) {
            "allow" -> {
                var added = 0
                for (pkg in splitApps) {
                    if (pkg == self) continue
                    try {
                        b.addAllowedApplication(pkg)
                        added++
                    } catch (_: Exception) {
                        scope.launch { emit("! пропущено (нет пакета): $pkg") }
                    }
                }
                // Если ни один пакет не добавлен — туннелируем всё, кроме самого приложения.
                if (added == 0) {
                    // With nothing allowed, the branch switches to disallow mode, so every other
                    // app is tunnelled.
                    b.addDisallowedApplication(self)
                    scope.launch { emit("! список 'только выбранные' пуст — туннелируем всё") }
                }
            }
            "disallow" -> {
                // Excluding this app keeps the outbound connections of the in-process ciadpi from
                // entering the tunnel again.
                b.addDisallowedApplication(self)
                for (pkg in splitApps) {
                    if (pkg == self) continue
                    try {
                        b.addDisallowedApplication(pkg)
                    } catch (_: Exception) {
                        scope.launch { emit("! пропущено (нет пакета): $pkg") }
                    }
                }
            }
            else -> b.addDisallowedApplication(self)
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onDestroy() {
        // The scope is cancelled only after stop(), so a tunnel, tun2socks and proxy that are still
        // up go down with the service.
        scope.launch { if (tunFd != null || proxyJob != null) stop() }.invokeOnCompletion { scope.cancel() }
        // super.onDestroy runs at once, while the teardown coroutine may still be running.
        super.onDestroy()
    }

    private suspend fun emit(line: String) {
        logLine.emit("[${timeFmt.format(LocalTime.now())}] $line")
    }

    // ── Notification ──────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing status notification silent.
        val chan = NotificationChannel(CHANNEL_ID, "PelranexPro VPN", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(chan)
    }

    private fun buildNotification(status: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild;
        // FLAG_IMMUTABLE is required on Android 12 and later.
        val stopPi = PendingIntent.getService(this, 0,
            Intent(this, PelranexVpnService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("PelranexPro")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .addAction(0, "Стоп", stopPi)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(status: String) {
        // Posting with NOTIF_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(status))
    }
}
