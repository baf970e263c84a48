package com.pelranex.android

import android.app.Application
import android.content.Context
import com.topjohnwu.superuser.Shell
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@HiltAndroidApp
class PelranexApplication : Hilt_PelranexApplication() {
    companion object {
        const val CRASH_FILE = "last_crash.txt"

        /**
         * Returns null when no crash has been recorded, otherwise the whole saved report.
         */
        fun readCrash(ctx: Context): String? {
            val f = File(ctx.filesDir, CRASH_FILE)
            return if (f.exists()) f.readText() else null
        }
        /**
         * A failed delete is swallowed, so calling this with no file present is harmless.
         */
        fun clearCrash(ctx: Context) { runCatching { File(ctx.filesDir, CRASH_FILE).delete() } }
    }

    // Ставится в attachBaseContext, то есть ещё до onCreate.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed with the base context so crashes thrown during onCreate are captured too.
        installCrashHandler(base)
    }

    override fun onCreate() {
        super.onCreate()
        // Sets the default builder for every Shell created afterwards; the timeout is 15.
        Shell.setDefaultBuilder(Shell.Builder.create().setFlags(Shell.FLAG_REDIRECT_STDERR).setTimeout(15))
    }

    private fun installCrashHandler(ctx: Context) {
        // Keep the previous handler so the normal crash handling still runs after the report is
        // saved.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                // If the version lookup throws, the report shows "vnull" instead of failing.
                val ver = runCatching { BuildConfig.VERSION_NAME }.getOrNull()
                val text = "CRASH $ts • v$ver • thread=${thread.name}\n\n$sw"
                // Overwrites the file, so only the most recent crash is kept.
                File(ctx.filesDir, CRASH_FILE).writeText(text)
            } catch (_: Throwable) {
                // Даже лог крашбудку не должен падать.
            }
            // Отдаём штатному обработчику.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
