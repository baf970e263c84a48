package com.pelranex.android.binary

import android.content.Context
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Копирует списки и fake-файлы из assets во внутреннее хранилище.
 */
@Singleton
class BinaryManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * These are getters, so the paths are rebuilt from the application context on every access.
     */
    val filesDir:   File get() = context.filesDir
    val listsDir:   File get() = File(context.filesDir, "lists")
    val fakeDir:    File get() = File(context.filesDir, "fake")

    val isReady: Boolean get() = true

    /**
     * Directories are created first so the copies have a target. Files already on disk are never
     * overwritten, so newer assets do not replace them. A null asset listing copies nothing.
     */
    fun extractDataFiles() {
        listsDir.mkdirs()
        fakeDir.mkdirs()
        context.assets.list("lists")?.forEach { name ->
            val dest = File(listsDir, name)
            if (!dest.exists()) extractAsset("lists/$name", dest)
        }
        context.assets.list("fake")?.forEach { name ->
            val dest = File(fakeDir, name)
            if (!dest.exists()) extractAsset("fake/$name", dest)
        }
    }

    /**
     * Picks the first match in this order when the device supports several ABIs. Unknown ABIs fall
     * back to arm64-v8a.
     */
    fun currentAbi(): String {
        val a = Build.SUPPORTED_ABIS
        return when {
            "arm64-v8a"   in a -> "arm64-v8a"
            "armeabi-v7a" in a -> "armeabi-v7a"
            "x86_64"      in a -> "x86_64"
            "x86"         in a -> "x86"
            else               -> "arm64-v8a"
        }
    }

    private fun extractAsset(assetPath: String, dest: File) {
        context.assets.open(assetPath).use { input -> dest.outputStream().use { input.copyTo(it) } }
    }
}
