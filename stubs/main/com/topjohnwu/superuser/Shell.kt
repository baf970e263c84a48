// Stand-in for libsu's com.topjohnwu.superuser.Shell, which no registry reachable here serves.
// Written from the app's callers only (PelranexApplication, root/RootShell): each job runs its
// commands, in order, in one `sh` process, bounded by the default builder's timeout.
package com.topjohnwu.superuser

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class Shell private constructor(private val timeoutSeconds: Long) {

    /** True only when this shell runs as uid 0. */
    val isRoot: Boolean
        get() = execute(listOf("id -u")).let { it.isSuccess && it.out.firstOrNull()?.trim() == "0" }

    class Builder private constructor() {
        private var flags = 0
        /**
         * libsu uses this timeout only to bound a shell's start. Here it bounds every job.
         */
        internal var timeout = 0L

        fun setFlags(flags: Int) = apply { this.flags = flags }

        /** Seconds a job may run before its process is killed; 0 means no bound. */
        fun setTimeout(seconds: Long) = apply { timeout = seconds }

        companion object {
            @JvmStatic fun create() = Builder()
        }
    }

    class Job internal constructor(private val shell: Shell, private val commands: List<String>) {
        fun exec(): Result = shell.execute(commands)
    }

    class Result internal constructor(val out: List<String>, val err: List<String>, val code: Int) {
        val isSuccess: Boolean get() = code == 0
    }

    private fun execute(commands: List<String>): Result {
        // Runs plain sh, never su as libsu tries, so isRoot holds only when the JVM runs as uid 0.
        // Each job also gets a new process.
        val process = ProcessBuilder("sh").start()
        val out = mutableListOf<String>()
        val err = mutableListOf<String>()
        val readers = listOf(process.inputStream to out, process.errorStream to err).map { (stream, lines) ->
            thread(isDaemon = true) { stream.bufferedReader().useLines { seq -> seq.forEach { synchronized(lines) { lines += it } } } }
        }
        runCatching { process.outputStream.bufferedWriter().use { w -> commands.forEach { w.write(it); w.newLine() } } }
        val finished = if (timeoutSeconds > 0) process.waitFor(timeoutSeconds, TimeUnit.SECONDS) else { process.waitFor(); true }
        if (!finished) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly().waitFor()
        }
        // A background child may keep the pipes open: wait briefly for the lines, not for it.
        readers.forEach { it.join(1000) }
        return Result(synchronized(out) { out.toList() }, synchronized(err) { err.toList() },
            if (finished) process.exitValue() else -1)
    }

    companion object {
        /** Passed on by the app; this stand-in keeps stderr apart in [Result.err] either way. */
        const val FLAG_REDIRECT_STDERR = 8

        @Volatile private var defaultBuilder = Builder.create()

        @JvmStatic fun setDefaultBuilder(builder: Builder) { defaultBuilder = builder }

        @JvmStatic fun getShell(): Shell = Shell(defaultBuilder.timeout)

        @JvmStatic fun cmd(vararg commands: String): Job = Job(getShell(), commands.toList())
    }
}
