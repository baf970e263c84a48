package com.pelranex.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelranex.android.stubs.ShadowVpnServiceBuilder
import com.pelranex.android.utils.PreferencesManager
import com.pelranex.android.vpn.PelranexVpnService
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AppUiTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PelranexApplication>()
    private lateinit var prefs: PreferencesManager

    @Before fun reset() { prefs = freshState() }

    private fun launch(): ActivityScenario<Activity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun ActivityScenario<Activity>.activity(): Activity {
        lateinit var found: Activity
        onActivity { found = it }
        return found
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun <T> eventuallyEquals(expected: T, actual: () -> T) = eventually { actual() == expected }

    @Test
    fun launcherStartsMainActivityWithFourTabs() {
        launch().use { scenario ->
            assertTrue(scenario.activity() is MainActivity)
            listOf("ГЛАВНАЯ", "ПРИЛОЖЕНИЯ", "ЛОГИ", "НАСТРОЙКИ").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
            compose.onNodeWithText("[ ЗАПУСТИТЬ ]").assertIsDisplayed()
        }
    }

    @Test
    fun savedCrashIsShownCopiedAndCleared() {
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val report = File(app.filesDir, PelranexApplication.CRASH_FILE)
        assertTrue(report.readText().contains("IllegalStateException: boom"))

        launch().use {
            compose.onNodeWithText("ОТЧЁТ О СБОЕ").assertIsDisplayed()
            tap("СКОПИРОВАТЬ")
            val clipboard = app.getSystemService(ClipboardManager::class.java)
            assertEquals(report.readText(), clipboard.primaryClip!!.getItemAt(0).text.toString())
            tap("УДАЛИТЬ И ВЕРНУТЬСЯ")
            compose.onNodeWithText("ГЛАВНАЯ").assertIsDisplayed()
            assertFalse(report.exists())
        }
    }

    @Test
    fun crashHandlerSavesTheReportAndHandsOnToThePreviousHandler() {
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        val fresh = PelranexApplication()
        ReflectionHelpers.callInstanceMethod<Unit>(fresh, "attachBaseContext", ClassParameter.from(Context::class.java, app))
        val crash = RuntimeException("late")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, handedOn)
        assertTrue(PelranexApplication.readCrash(app)!!.contains("RuntimeException: late"))
    }

    @Test
    fun pickerListsStrategiesSavesTheChoiceAndStarsTheFavourite() {
        runBlocking { prefs.setCustomArgs("--oob 1+s") }
        launch().use {
            tap("Комбо")
            compose.onNodeWithText("Своя строка").assertExists()
            tap("Split SNI")
            eventuallyEquals("uni1") { runBlocking { prefs.savedStrategy.first() } }
            compose.onNodeWithContentDescription("Избранное").performClick()
            eventuallyEquals("uni1") { runBlocking { prefs.favoriteStrategy.first() } }
            compose.onNodeWithContentDescription("Избранное").performClick()
            eventuallyEquals(null) { runBlocking { prefs.favoriteStrategy.first() } }
        }
    }

    @Test
    fun startAsksForConsentAndStartsTheVpnOnlyOnceGranted() {
        val consent = Intent("com.android.vpndialogs.CONFIRM")
        ShadowVpnService.setPrepareResult(consent)
        launch().use { scenario ->
            val vm = scenario.mainViewModel()
            vm.onVpnPermissionGranted()
            assertNull(shadowOf(app).nextStartedService)

            tap("[ ЗАПУСТИТЬ ]")
            val activity = shadowOf(scenario.activity())
            eventually { activity.peekNextStartedActivityForResult() != null }
            val request = activity.nextStartedActivityForResult
            assertSame(consent, request.intent)
            activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            assertNull(shadowOf(app).nextStartedService)

            tap("[ ЗАПУСТИТЬ ]")
            eventually { activity.peekNextStartedActivityForResult() != null }
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            val start = shadowOf(app).nextStartedService
            assertEquals(PelranexVpnService.ACTION_START, start.action)
            assertEquals("combo", start.getStringExtra(PelranexVpnService.EXTRA_STRATEGY_ID))
        }
    }

    @Test
    fun appsTabChoiceReachesTheVpnInterface() {
        val browser = "org.example.browser"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = browser
            applicationInfo = ApplicationInfo().apply { packageName = browser; nonLocalizedLabel = "Example Browser" }
            requestedPermissions = arrayOf(android.Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        launch().use {
            tap("ПРИЛОЖЕНИЯ")
            tap("Только выбранные")
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Example Browser").fetchSemanticsNodes().isNotEmpty() }
            tap("Example Browser")
            eventuallyEquals(setOf(browser)) { runBlocking { prefs.splitAppsNow() } }
            assertEquals("allow", runBlocking { prefs.splitModeNow() })

            tap("ГЛАВНАЯ")
            tap("[ ЗАПУСТИТЬ ]")
            val service = Robolectric.buildService(PelranexVpnService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            eventually { PelranexVpnService.isRunning.value }
            assertEquals(listOf(browser), ShadowVpnServiceBuilder.lastEstablished!!.allowedApps)
            service.withIntent(Intent(PelranexVpnService.ACTION_STOP)).startCommand(0, 2)
            eventually { !PelranexVpnService.isRunning.value }

            tap("ПРИЛОЖЕНИЯ")
            tap("Example Browser")
            eventuallyEquals(emptySet()) { runBlocking { prefs.splitAppsNow() } }
        }
    }

    @Test
    fun logsTabShowsTheServiceLinesWithTheirCount() {
        launch().use {
            runBlocking {
                PelranexVpnService.logLine.emit("[12:00:00] → Запуск: Комбо")
                PelranexVpnService.logLine.emit("[12:00:01] ✓ VPN активен")
            }
            tap("ЛОГИ")
            compose.onNodeWithText("ЛОГИ TPWS  [2]").assertIsDisplayed()
            compose.onNodeWithText("[12:00:01] ✓ VPN активен").assertIsDisplayed()
        }
    }

    @Test
    fun settingsAreSavedAndCustomArgsBecomeAStrategy() {
        launch().use { scenario ->
            tap("НАСТРОЙКИ")
            val toggles = compose.onAllNodes(isToggleable())
            toggles[0].performClick()
            toggles[1].performClick()
            toggles[2].performClick()
            toggles[3].performClick()
            eventually { runBlocking { prefs.autostart.first() && !prefs.watchdog.first() && !prefs.blockQuicNow() && prefs.ipv6EnabledNow() } }
            assertTrue(prefs.getAutostartSync())

            compose.onNode(hasSetTextAction()).performTextInput("--split   1+s")
            tap("СОХРАНИТЬ")
            val vm = scenario.mainViewModel()
            eventually { vm.strategies.value.last().args == listOf("--split", "1+s") }
            assertEquals("Своя строка", vm.strategies.value.last().name)
            tap("СБРОСИТЬ")
            eventually { vm.strategies.value.none { it.id == "custom" } }
        }
    }
}
