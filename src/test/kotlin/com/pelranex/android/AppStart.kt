package com.pelranex.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README), not part of the test run: Robolectric hosts the app as Android would,
 * the manifest's application first, then the launcher intent that the PackageManager resolves.
 * Each of the four tabs is tapped and drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<PelranexApplication>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val dir = File("target/screens").apply { mkdirs() }
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            listOf("ГЛАВНАЯ", "ПРИЛОЖЕНИЯ", "ЛОГИ", "НАСТРОЙКИ").forEachIndexed { i, tab ->
                compose.onNodeWithText(tab).performClick()
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(dir, "${i + 1}-$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }
}
