package com.pelranex.android.root

import com.topjohnwu.superuser.Shell

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thin wrapper around libsu shell for running root commands.
 */
@Singleton
class RootShell @Inject constructor() {

    data class Result(val success: Boolean, val out: List<String>, val err: List<String>)

    /** Execute a list of shell commands, return combined result. */
    suspend fun exec(vararg commands: String): Result = withContext(Dispatchers.IO) {
        /**
         * All commands run as one libsu job, so success describes the whole batch, not each
         * command.
         */
        val r = Shell.cmd(*commands).exec()
        Result(r.isSuccess, r.out, r.err)
    }

    /** Return true if root shell can be obtained. */
    suspend fun isRootAvailable(): Boolean = withContext(Dispatchers.IO) {
        // Any failure to obtain a shell is reported as false instead of being thrown.
        try {
            Shell.getShell().isRoot
        } catch (e: Exception) {
            false
        }
    }
}
