/*
 * Runs a root-launched nfqws process and publishes its state and output as flows. start extracts
 * data files, checks for root and applies iptables rules, then spawnProcess launches the binary
 * through su and starts two coroutines. One coroutine streams merged stdout/stderr into logLine.
 * The other waits for the process to exit and, if the watchdog is on, re-applies iptables and
 * respawns. The process handle and both jobs are shared fields that stop tears down in a fixed
 * order before clearing iptables.
 */
package com.pelranex.android.service

import android.util.Log
import com.pelranex.android.binary.BinaryManager
import com.pelranex.android.model.Strategy
import com.pelranex.android.root.IptablesManager
import com.pelranex.android.root.RootShell
import java.io.BufferedReader
import java.io.InputStreamReader
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ProcessManager
 *
 * Запускает/останавливает бинарник nfqws как дочерний процесс.
 * Захватывает stdout/stderr и стримит в SharedFlow для экрана логов.
 * Следит за процессом — при крэше рестартует, если watchdog включён.
 *
 * Запуск: `su -c "exec /system/bin/nfqws <args>"` (нужен root)
 */
@Singleton
class ProcessManager @Inject constructor(
    private val binaryManager: BinaryManager,
    private val iptablesManager: IptablesManager,
    private val rootShell: RootShell,
) {
    private val TAG = "ProcessManager"
    /**
     * SupervisorJob keeps a failed log reader or watchdog from cancelling the other or any later
     * launch; only release cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.getDefault())

    // ── State ──────────────────────────────────────────────────────────────
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    private val _currentStrategy = MutableStateFlow<Strategy?>(null)
    val currentStrategy: StateFlow<Strategy?> = _currentStrategy.asStateFlow()

    /**
     * Replay of 500 lets a log screen that subscribes late still see the most recent 500 lines.
     * The extra 200 slots let emit return without waiting while slow collectors catch up.
     */
    private val _logLine = MutableSharedFlow<String>(
        replay = 500,
        extraBufferCapacity = 200,
    )
    val logLine: SharedFlow<String> = _logLine.asSharedFlow()

    /**
     * Reset only by start, so respawns made by the watchdog keep counting up across repeated
     * crashes of one session.
     */
    private val _watchdogRestarts = MutableStateFlow(0)
    val watchdogRestarts: StateFlow<Int> = _watchdogRestarts.asStateFlow()

    private val _status = MutableStateFlow(Status.STOPPED)
    val status: StateFlow<Status> = _status.asStateFlow()

    // ── Process handles ────────────────────────────────────────────────────
    private var nfqwsProcess: Process? = null
    private var watchdogJob: Job? = null
    private var logJob: Job? = null

    /**
     * Read when the process exits, not at spawn time, so changing it affects the next exit of an
     * already running process.
     */
    var watchdogEnabled: Boolean = true

    // ── Public API ─────────────────────────────────────────────────────────

    suspend fun start(strategy: Strategy) {
        // Starting a new strategy while one runs first tears the old one down, including its
        // iptables rules.
        if (_isRunning.value) stop()

        _status.value = Status.STARTING
        _currentStrategy.value = strategy
        _watchdogRestarts.value = 0
        emit("→ Запуск: ${strategy.name}")

        // 1. Распаковать файлы данных
        binaryManager.extractDataFiles()

        // 2. Проверка root
        val hasRoot = rootShell.isRootAvailable()
        // On failure the strategy is cleared but status stays ERROR, so the UI sees why nothing is
        // running.
        if (!hasRoot) {
            emit("✗ Root недоступен! Нужны права root (Magisk/KSU/APatch).")
            _status.value = Status.ERROR
            _currentStrategy.value = null
            return
        }

        // 3. Применить iptables NFQUEUE rules
        if (!iptablesManager.apply().success) {
            emit("✗ iptables: правила не применены")
            _status.value = Status.ERROR
            _currentStrategy.value = null
            return
        }
        emit("→ iptables: цепочка PELRANEX применена")

        // 4. Запустить nfqws
        spawnProcess(strategy)
    }

    suspend fun stop() {
        // The watchdog must be cancelled before the process is killed, so that it returns on the
        // exit instead of spawning a new nfqws. It is not joined: it waits for that exit.
        watchdogJob?.cancel()
        logJob?.cancel()
        _isRunning.value = false

        killNfqws()
        iptablesManager.cleanup()

        _status.value = Status.STOPPED
        _currentStrategy.value = null
        emit("■ Остановлено")
    }

    suspend fun restart() {
        // Captured before stop because stop clears currentStrategy; with no strategy this is a
        // silent no-op.
        val strategy = _currentStrategy.value ?: return
        emit("↺ Перезапуск...")
        stop()
        delay(500)
        start(strategy)
    }

    // ── Internal ───────────────────────────────────────────────────────────

    private suspend fun spawnProcess(strategy: Strategy) {
        val nfqwsPath = "/system/bin/nfqws"
        val argsStr = strategy.args.joinToString(" ") { shellQuote(it) }
        // exec makes the shell started by su replace itself with nfqws, so waitFor and destroy act
        // on that process rather than on an extra shell layer.
        val fullCmd = "exec $nfqwsPath $argsStr"

        // Only the first four arguments are echoed, unquoted, to keep the log line short.
        emit("$ nfqws ${strategy.args.take(4).joinToString(" ")} ...")

        try {
            // Запускаем через su
            nfqwsProcess = ProcessBuilder("su", "-c", fullCmd)
                .redirectErrorStream(true)
                .start()
            // Set only after ProcessBuilder.start succeeds; the watchdog relies on this flag to
            // tell a crash from a requested stop.
            _isRunning.value = true
            _status.value = Status.RUNNING

            // Читаем вывод процесса (stdout + stderr) и стримим в SharedFlow
            logJob = scope.launch { readOutput(nfqwsProcess!!) }

            // Watchdog — следим за процессом
            watchdogJob = scope.launch { monitorProcess(strategy) }

        } catch (ex: Exception) {
            emit("✗ Ошибка запуска: ${ex.message}")
            _status.value = Status.ERROR
            _isRunning.value = false
        }
    }

    /**
     * Wraps each argument in single quotes so the su shell passes it as one literal word; an
     * embedded quote closes, escapes and reopens, e.g. it's becomes 'it'\''s'.
     */
    private fun shellQuote(arg: String): String =
        "'" + arg.replace("'", "'\\''") + "'"

    /**
     * Ends when the merged stream reaches end-of-file on process exit, or throws once the stream
     * is closed by destroy; both cases just end the job.
     */
    private suspend fun readOutput(process: Process) {
        try {
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    _logLine.emit("[${timeFmt.format(LocalTime.now())}] $line")
                }
            }
        } catch (ex: Exception) {
            Log.d(TAG, "Log reader closed: ${ex.message}")
        }
    }

    private suspend fun monitorProcess(strategy: Strategy) {
        try {
            val exitCode = withContext(Dispatchers.IO) {
                // Blocks until nfqws exits; cancellation cannot interrupt this wait, which is why
                // the isActive check follows.
                nfqwsProcess?.waitFor() ?: -1
            }
            if (!coroutineContext.isActive) return

            emit("! nfqws завершился (код $exitCode)")
            if (_isRunning.value && watchdogEnabled) {
                _watchdogRestarts.value = _watchdogRestarts.value + 1
                val n = _watchdogRestarts.value
                emit("↺ Watchdog: перезапуск #$n через 1.5с")
                delay(1500)
                // stop sets isRunning false, so a stop during the 1.5 s pause prevents the
                // respawn.
                if (!_isRunning.value) return // cancelled during delay
                // A failed apply throws IllegalStateException, handled by the generic catch below
                // as an ERROR.
                check(iptablesManager.apply().success) { "iptables: правила не применены" }
                // Replaces the process handle and both job fields, so the new watchdog takes over
                // and this one returns.
                spawnProcess(strategy)
            } else {
                _isRunning.value = false
                _status.value = Status.STOPPED
            }
        } catch (ex: CancellationException) {
            // Останавливается нормально
        } catch (ex: Exception) {
            emit("✗ Watchdog ошибка: ${ex.message}")
            _isRunning.value = false
            _status.value = Status.ERROR
        }
    }

    private suspend fun killNfqws(): Int? = withContext(Dispatchers.IO) {
        try {
            // Send SIGTERM to nfqws processes
            rootShell.exec("pkill -TERM nfqws 2>/dev/null || true")
            nfqwsProcess?.destroy()
            // Waits up to 3 seconds for exit; the result is the exit code, or null if it is still
            // alive.
            nfqwsProcess?.takeIf { it.waitFor(3, TimeUnit.SECONDS) }?.exitValue()
        } catch (ex: Exception) {
            Log.e(TAG, "Kill error: ${ex.message}")
        } finally {
            // Cleared even on error so a later start or watchdog never reuses a dead handle.
            nfqwsProcess = null
        }
    }

    private suspend fun emit(line: String) {
        Log.d(TAG, line)
        _logLine.emit("[${timeFmt.format(LocalTime.now())}] $line")
    }

    /**
     * After this the scope is cancelled, so new log readers and watchdogs launched in it never
     * run.
     */
    fun release() = scope.cancel()

    enum class Status { STOPPED, STARTING, RUNNING, ERROR }
}
