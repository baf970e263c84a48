/*
 * Exposes VPN settings, service state and log output to the UI as eagerly started StateFlows, and
 * turns UI actions into preference writes or start and stop intents for PelranexVpnService.
 * Starting goes through VpnService.prepare: if consent is needed, the consent intent is emitted on
 * vpnPermissionRequest, and pendingStart records that onVpnPermissionGranted should launch the
 * service afterwards. The selected strategy id is held in a local StateFlow that is filled from
 * prefs.savedStrategy and written back on each selection. Auto-detect walks strategies.value with
 * StrategyTester, selects the first strategy that passes and then calls start. A background loop
 * measures the round-trip time to two hosts every five seconds while the service is running.
 */
package com.pelranex.android.ui.viewmodel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelranex.android.model.Strategy
import com.pelranex.android.model.StrategyRepository
import com.pelranex.android.utils.PreferencesManager
import com.pelranex.android.vpn.StrategyTester
import com.pelranex.android.vpn.PelranexVpnService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val strategyRepository: StrategyRepository,
    private val prefs: PreferencesManager
) : ViewModel() {

    /**
     * isSystem is true when FLAG_SYSTEM is set in the application's flags.
     */
    data class AppInfo(val packageName: String, val label: String, val isSystem: Boolean)

    // ── настройки ─────────────────────────────────────────────────────────────
    val customArgs = prefs.customArgs
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Recomputed on every customArgs emission and holds strategyRepository.all until the first one
     * arrives. For example, a customArgs value of "  --a  --b " yields the base list plus a
     * "custom" entry whose args are ["--a", "--b"].
     */
    val strategies: StateFlow<List<Strategy>> = customArgs
        .map { raw -> buildStrategyList(raw) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, strategyRepository.all)

    /**
     * These initial values, such as "off" here and true for blockQuic, only apply until the
     * preference flow emits its first value.
     */
    val splitMode = prefs.splitMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, "off")
    val splitApps = prefs.splitApps
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val ipv6Enabled = prefs.ipv6Enabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val blockQuic = prefs.blockQuic
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val isRunning   = PelranexVpnService.isRunning.asStateFlow()
    /**
     * Because of SharingStarted.Eagerly, the fold starts when the ViewModel is created. Each new
     * line builds a new list that is trimmed to the last 1000 entries, so the 1001st line drops
     * the oldest one.
     */
    val logLines    = PelranexVpnService.logLine
        .runningFold(emptyList<String>()) { acc, line -> (acc + line).takeLast(1000) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val watchdogRestarts = PelranexVpnService.watchdogRestarts.asStateFlow()

    val autostart       = prefs.autostart
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val watchdogEnabled = prefs.watchdog
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val favoriteStrategyId = prefs.favoriteStrategy
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * "combo" is shown only until prefs.savedStrategy emits in init, which then overwrites it.
     */
    private val _selectedStrategyId = MutableStateFlow("combo")
    val selectedStrategyId: StateFlow<String> = _selectedStrategyId.asStateFlow()

    // ── ping ─────────────────────────────────────────────────────────────────
    private val _pingYoutube = MutableStateFlow<Long?>(-1L)
    /**
     * -1 means no measurement has been taken yet, null means the last probe threw, and any other
     * value is the elapsed milliseconds from probe.
     */
    val pingYoutube: StateFlow<Long?> = _pingYoutube.asStateFlow()
    private val _pingDiscord = MutableStateFlow<Long?>(-1L)
    val pingDiscord: StateFlow<Long?> = _pingDiscord.asStateFlow()

    init {
        // Every emission from the preference flow overwrites the local value, including the echo
        // that follows a write made by selectStrategy.
        viewModelScope.launch { prefs.savedStrategy.collect { _selectedStrategyId.value = it } }
        startPingMonitor()
    }

    /**
     * The local value is updated at once so that start and auto-detect see the new id before the
     * preference write finishes.
     */
    fun selectStrategy(id: String) {
        _selectedStrategyId.value = id
        viewModelScope.launch { prefs.setSavedStrategy(id) }
    }

    /**
     * VpnService.prepare() returns a consent Intent when the user has not yet allowed the VPN.
     * The Intent is handed back to the UI as an event for it to launch; the UI then calls onVpnPermissionGranted.
     */
    private val _vpnPermissionRequest = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    /**
     * A SharedFlow without replay drops an emission when no collector is subscribed, so the UI
     * must be collecting when start is called or the consent request is lost.
     */
    val vpnPermissionRequest: SharedFlow<Intent> = _vpnPermissionRequest.asSharedFlow()
    private var pendingStart = false

    fun start() {
        val prepareIntent = VpnService.prepare(context)
        if (prepareIntent != null) {
            pendingStart = true
            viewModelScope.launch { _vpnPermissionRequest.emit(prepareIntent) }
            return
        }
        pendingStart = false
        launchVpnService(_selectedStrategyId.value)
    }

    /** called once user consent comes back OK from the system dialog. */
    fun onVpnPermissionGranted() {
        // The guard means a consent result that arrives without a preceding start call does not
        // launch the service.
        if (pendingStart) {
            pendingStart = false
            launchVpnService(_selectedStrategyId.value)
        }
    }

    private fun launchVpnService(strategyId: String) {
        val intent = Intent(context, PelranexVpnService::class.java).apply {
            action = PelranexVpnService.ACTION_START
            putExtra(PelranexVpnService.EXTRA_STRATEGY_ID, strategyId)
        }
        // A foreground start is used because the service is launched from the UI. The Intent extra
        // carries the strategy id that was selected at the moment of launch.
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop() {
        val intent = Intent(context, PelranexVpnService::class.java).apply {
            action = PelranexVpnService.ACTION_STOP
        }
        // Stopping is sent as an ACTION_STOP command to the service rather than through
        // stopService.
        context.startService(intent)
    }

    /**
     * These setters only write preferences; the matching StateFlows change once the preference
     * flows emit.
     */
    fun setAutostart(enabled: Boolean) { viewModelScope.launch { prefs.setAutostartSync(enabled) } }
    fun setWatchdog(enabled: Boolean)  { viewModelScope.launch { prefs.setWatchdog(enabled) } }
    fun setFavorite(id: String?)       { viewModelScope.launch { prefs.setFavoriteStrategy(id) } }

    fun setSplitMode(mode: String) { viewModelScope.launch { prefs.setSplitMode(mode) } }
    fun toggleSplitApp(pkg: String) { viewModelScope.launch { prefs.toggleSplitApp(pkg) } }
    fun setCustomArgs(args: String) { viewModelScope.launch { prefs.setCustomArgs(args) } }
    fun setIpv6Enabled(enabled: Boolean) { viewModelScope.launch { prefs.setIpv6Enabled(enabled) } }
    fun setBlockQuic(enabled: Boolean) { viewModelScope.launch { prefs.setBlockQuic(enabled) } }

    /**
     * A blank or whitespace-only string returns the repository list unchanged. Otherwise the
     * trimmed string is split on runs of whitespace into the custom strategy's arguments.
     */
    private fun buildStrategyList(raw: String): List<Strategy> {
        val base = strategyRepository.all
        if (raw.isBlank()) return base
        val trimmed = raw.trim()
        return base + Strategy("custom", "Своя строка", trimmed, trimmed.split(Regex("\\s+")))
    }

    /**
     * Runs on the IO dispatcher. It drops this app itself and keeps apps that have a launcher
     * intent or a granted INTERNET permission, then sorts them by lowercased label so ordering
     * ignores case.
     */
    suspend fun loadInstalledApps(): List<AppInfo> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val self = context.packageName
        pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .asSequence()
            .filter { it.packageName != self }
            .filter {
                // accept apps with either a launcher icon or a granted internet permission
                pm.getLaunchIntentForPackage(it.packageName) != null ||
                        pm.checkPermission(Manifest.permission.INTERNET, it.packageName) ==
                        PackageManager.PERMISSION_GRANTED
            }
            .map { AppInfo(it.packageName, pm.getApplicationLabel(it).toString(),
                (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0) }
            .sortedBy { it.label.lowercase() }
            .toList()
    }

    // ── Auto-detect ───────────────────────────────────────────────────────────
    data class AutoDetectState(
        val current: Strategy,
        val index: Int,
        val total: Int,
        val bestStrategy: Strategy? = null,
        val bestScore: Int = 0
    )

    /**
     * null means auto-detect is not running; otherwise it holds the strategy being tested, its
     * index and the list size.
     */
    private val _autoDetectProgress = MutableStateFlow<AutoDetectState?>(null)
    val autoDetectProgress: StateFlow<AutoDetectState?> = _autoDetectProgress.asStateFlow()
    private var autoDetectJob: Job? = null

    /**
     * Tries each strategy in turn with StrategyTester. The first one that passes is selected
     * and the VPN is started with it; if none pass, nothing is started.
     */
    fun startAutoDetect() {
        // Starting again while a run is active is ignored, so two runs never change the selection
        // at the same time.
        if (autoDetectJob?.isActive == true) return
        autoDetectJob = viewModelScope.launch { runAutoDetect() }
    }

    /**
     * Sends a stop command even when auto-detect never started the VPN, and clears the progress
     * state directly in case cancellation skips the reset inside runAutoDetect.
     */
    fun cancelAutoDetect() {
        autoDetectJob?.cancel()
        _autoDetectProgress.value = null
        stop()
    }

    /**
     * Works on a snapshot of strategies.value taken at the start, so a custom strategy added
     * during the run is not tested.
     */
    private suspend fun runAutoDetect() {
        val list = strategies.value
        var best: Strategy? = null

        for ((i, strategy) in list.withIndex()) {
            // The loop checks for cancellation between strategies, so a cancel stops the run
            // before the next test begins.
            if (!currentCoroutineContext().isActive) break
            _autoDetectProgress.value = AutoDetectState(strategy, i, list.size)
            val pass = StrategyTester.test(strategy.args)
            if (pass) {
                best = strategy
                selectStrategy(strategy.id)
                break
            }
        }

        // Progress is cleared whether or not a strategy passed. start then runs through the normal
        // consent path and uses the id that selectStrategy has just set.
        _autoDetectProgress.value = null

        // start VPN with the winner, if any
        if (best != null) start()
    }

    /**
     * The loop runs for the ViewModel's lifetime. The two probes run one after the other, so each
     * cycle lasts five seconds plus the probe times. While the service is stopped, the last ping
     * values are kept.
     */
    private fun startPingMonitor() {
        viewModelScope.launch {
            // пауза перед первой проверкой
            delay(5000)
            while (true) {
                if (isRunning.value) {
                    _pingYoutube.value = probe("https://www.youtube.com")
                    _pingDiscord.value = probe("https://discord.com")
                }
                delay(5000)
            }
        }
    }

    /**
     * Timing covers the connection and the wait for the response status. Any HTTP status counts as
     * a response; for example, a reply after 120 ms yields 120. Any exception, including a timeout
     * after 3000 ms, yields null.
     */
    private suspend fun probe(url: String): Long? = withContext(Dispatchers.IO) {
        try {
            val t = System.currentTimeMillis()
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "HEAD"
            conn.responseCode
            conn.disconnect()
            System.currentTimeMillis() - t
        } catch (e: Exception) { null }
    }
}
