/*
 * Stores the app's settings in a Jetpack DataStore of preferences, with the autostart flag also
 * copied into SharedPreferences. Each setting is exposed as a Flow that maps a missing key to a
 * default, a suspend setter that writes through one atomic edit, and, for some settings, a "Now"
 * function that reads the current value once. Readers and writers share the single DataStore
 * reached through the Context extension, so a write is seen by every flow collector.
 */
package com.pelranex.android.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate keeps one DataStore per process for the "settings" file, and
 * every flow and edit in the class goes through it.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

@Singleton
class PreferencesManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    // These key names are the names stored on disk, so renaming one makes earlier saved values
    // unreadable under the new key.
    private object Keys {
        val AUTOSTART = booleanPreferencesKey("autostart")
        val WATCHDOG = booleanPreferencesKey("watchdog")
        val SAVED_STRATEGY = stringPreferencesKey("saved_strategy")
        val FAVORITE_STRATEGY = stringPreferencesKey("favorite_strategy")
        val SPLIT_MODE = stringPreferencesKey("split_mode")
        val SPLIT_APPS = stringSetPreferencesKey("split_apps")     // package names
        val CUSTOM_ARGS = stringPreferencesKey("custom_args")
        val IPV6_ENABLED = booleanPreferencesKey("ipv6_enabled")
        val BLOCK_QUIC = booleanPreferencesKey("block_quic")
    }

    // Each flow emits again whenever any key in the file changes, and a missing key falls back to
    // its default. Autostart, ipv6Enabled and a missing customArgs read as false, false and empty,
    // while watchdog and blockQuic read as true.
    val autostart: Flow<Boolean> = context.dataStore.data.map { it[Keys.AUTOSTART] ?: false }
    val watchdog: Flow<Boolean> = context.dataStore.data.map { it[Keys.WATCHDOG] ?: true }
    val savedStrategy: Flow<String> = context.dataStore.data.map { it[Keys.SAVED_STRATEGY] ?: "combo" }
    // This flow has no default, so null means no favorite is stored.
    val favoriteStrategy: Flow<String?> = context.dataStore.data.map { it[Keys.FAVORITE_STRATEGY] }
    val splitMode: Flow<String> = context.dataStore.data.map { it[Keys.SPLIT_MODE] ?: "off" }
    val splitApps: Flow<Set<String>> = context.dataStore.data.map { it[Keys.SPLIT_APPS] ?: emptySet() }
    val customArgs: Flow<String> = context.dataStore.data.map { it[Keys.CUSTOM_ARGS] ?: "" }
    val ipv6Enabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.IPV6_ENABLED] ?: false }
    val blockQuic: Flow<Boolean> = context.dataStore.data.map { it[Keys.BLOCK_QUIC] ?: true }

    suspend fun setAutostart(enabled: Boolean) {
        context.dataStore.edit { it[Keys.AUTOSTART] = enabled }
    }
    suspend fun setWatchdog(enabled: Boolean) {
        context.dataStore.edit { it[Keys.WATCHDOG] = enabled }
    }
    suspend fun setSavedStrategy(id: String) {
        context.dataStore.edit { it[Keys.SAVED_STRATEGY] = id }
    }
    suspend fun setFavoriteStrategy(id: String?) {
        context.dataStore.edit {
            // A null id removes the key instead of storing a value, so favoriteStrategy emits null
            // again.
            if (id == null) it.remove(Keys.FAVORITE_STRATEGY) else it[Keys.FAVORITE_STRATEGY] = id
        }
    }
    suspend fun setSplitMode(mode: String) {
        context.dataStore.edit { it[Keys.SPLIT_MODE] = mode }
    }
    suspend fun toggleSplitApp(pkg: String) {
        context.dataStore.edit {
            // The read and the write run inside one edit transaction, so two toggles in a row both
            // take effect. For example, toggling "b" on {a} gives {a, b}, and then toggling "a"
            // gives {b}.
            val current = it[Keys.SPLIT_APPS] ?: emptySet()
            it[Keys.SPLIT_APPS] = if (current.contains(pkg)) current - pkg else current + pkg
        }
    }
    suspend fun setCustomArgs(args: String) {
        context.dataStore.edit { it[Keys.CUSTOM_ARGS] = args }
    }
    suspend fun setIpv6Enabled(enabled: Boolean) {
        context.dataStore.edit { it[Keys.IPV6_ENABLED] = enabled }
    }
    suspend fun setBlockQuic(enabled: Boolean) {
        context.dataStore.edit { it[Keys.BLOCK_QUIC] = enabled }
    }

    // first() suspends until the file has been read, then returns the current stored value or the
    // default, without keeping the flow collected.
    suspend fun splitModeNow(): String = splitMode.first()
    suspend fun splitAppsNow(): Set<String> = splitApps.first()
    suspend fun customArgsNow(): String = customArgs.first()
    suspend fun ipv6EnabledNow(): Boolean = ipv6Enabled.first()
    suspend fun blockQuicNow(): Boolean = blockQuic.first()

    // Sync access (no coroutines)
    fun getAutostartSync(): Boolean {
        // Autostart is also mirrored in SharedPreferences "pelranex_boot" so it can be read without
        // suspending; this copy and the DataStore key can disagree if only setAutostart is called.
        val prefs = context.getSharedPreferences("pelranex_boot", Context.MODE_PRIVATE)
        // Reads only the SharedPreferences copy, so it is false until setAutostartSync has written
        // it, whatever the DataStore holds.
        return prefs.getBoolean("autostart", false)
    }
    // apply() updates the in-memory SharedPreferences at once and writes to disk in the
    // background, so getAutostartSync sees the new value before the DataStore edit below finishes.
    suspend fun setAutostartSync(enabled: Boolean) {
        // Also write to SharedPreferences so it can be read synchronously
        context.getSharedPreferences("pelranex_boot", Context.MODE_PRIVATE)
            .edit().putBoolean("autostart", enabled).apply()
        // This runs after the SharedPreferences write, so if this edit throws, the synchronous
        // copy has already changed.
        setAutostart(enabled)
    }
}
