/*
 * Shows either a crash report left by the previous run or the four-tab main app, both driven by
 * one MainViewModel. Before building the UI, onCreate starts collecting the view model's VPN
 * permission requests. Each request is launched through the system consent contract, and an OK
 * result is passed back to the view model. The crash text is read once into Compose state.
 * Dismissing the report clears it from storage and swaps in the tab UI without restarting the
 * activity. Tab selection is local state, and the selected index decides which screen gets the
 * shared view model.
 */
package com.pelranex.android

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope

import com.pelranex.android.ui.screens.AppsScreen
import com.pelranex.android.ui.screens.HomeScreen
import com.pelranex.android.ui.screens.LogsScreen
import com.pelranex.android.ui.screens.SettingsScreen
import com.pelranex.android.ui.theme.AccentGreen
import com.pelranex.android.ui.theme.BgCard
import com.pelranex.android.ui.theme.BgDark
import com.pelranex.android.ui.theme.StatusError
import com.pelranex.android.ui.theme.TextDimmed
import com.pelranex.android.ui.theme.TextPrimary
import com.pelranex.android.ui.viewmodel.MainViewModel

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    /**
     * Created lazily on first access and scoped to the activity, so it survives configuration
     * changes. Every tab screen receives this same instance.
     */
    private val vm: MainViewModel by viewModels()

    // The system's VPN consent dialog; only an OK result starts the pending VPN.
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) vm.onVpnPermissionGranted()
    }

    /**
     * The consent launcher is already registered as a field initializer, before this runs, because
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The collector lives in lifecycleScope, so it is cancelled when the activity is
        // destroyed. Each emitted intent goes straight to the consent dialog.
        lifecycleScope.launch { vm.vpnPermissionRequest.collect { vpnConsent.launch(it) } }
        setContent {
            // Read only once, because plain remember does not re-run on recomposition. A null
            // result means there is no report. Recreating the activity, for example on rotation,
            // reads it again.
            var crash by remember { mutableStateOf(PelranexApplication.readCrash(this)) }
            // Copied into a local val because a delegated var cannot be smart-cast to non-null.
            val report = crash
            if (report != null) {
                CrashScreen(report) {
                    // Storage is cleared before the state is reset, so the report does not come
                    // back on the next launch. Setting crash to null then recomposes into
                    // PelranexApp.
                    PelranexApplication.clearCrash(this)
                    crash = null
                }
            } else {
                PelranexApp(vm)
            }
        }
    }
}

@Composable
private fun PelranexApp(vm: MainViewModel) {
    // Holds an index from 0 to 3 that matches the tabs list and the when branches below. Since it
    // uses remember and not rememberSaveable, recreating the activity resets it to the first tab.
    var selectedTab by remember { mutableIntStateOf(0) }
    // List order defines the indices that the when block maps to screens, so reordering here must
    // be mirrored there.
    val tabs = listOf(
        Tab(Icons.Filled.Home, "ГЛАВНАЯ"),
        Tab(Icons.Filled.Apps, "ПРИЛОЖЕНИЯ"),
        Tab(Icons.Filled.List, "ЛОГИ"),
        Tab(Icons.Filled.Settings, "НАСТРОЙКИ"),
    )

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = BgCard, tonalElevation = 0.dp) {
                // The loop index becomes the selection value. For example, tapping the third item
                // sets selectedTab to 2, which shows LogsScreen.
                tabs.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = {
                            Text(
                                tab.label,
                                fontSize = 11.sp,
                                letterSpacing = 1.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = AccentGreen,
                            selectedTextColor = AccentGreen,
                            indicatorColor = BgDark,
                            unselectedIconColor = TextDimmed,
                            unselectedTextColor = TextDimmed,
                        ),
                    )
                }
            }
        },
        containerColor = BgDark,
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // There is no else branch, so any index outside 0 to 3 would leave the content area
            // empty.
            when (selectedTab) {
                0 -> HomeScreen(vm)
                1 -> AppsScreen(vm)
                2 -> LogsScreen(vm)
                3 -> SettingsScreen(vm)
            }
        }
    }
}

/** Shows the stack trace of the previous crash with buttons to copy it or dismiss it. */
@Composable
private fun CrashScreen(
    text: String,
    onClear: () -> Unit,
) {
    // Read during composition, because composition locals cannot be accessed inside the onClick
    // lambda.
    val clipboard = LocalClipboardManager.current
    Surface(modifier = Modifier.fillMaxSize(), color = BgDark) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Text(
                "ОТЧЁТ О СБОЕ",
                color = StatusError,
                fontSize = 12.sp,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Приложение упало в прошлый раз. Скопируйте текст и отправьте разработчику.",
                color = TextDimmed,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { clipboard.setText(AnnotatedString(text)) },
                    shape = RoundedCornerShape(2.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AccentGreen,
                        contentColor = BgDark,
                    ),
                ) { Text("СКОПИРОВАТЬ", fontSize = 11.sp, letterSpacing = 1.sp) }
                OutlinedButton(
                    onClick = onClear,
                    shape = RoundedCornerShape(2.dp),
                ) { Text("УДАЛИТЬ И ВЕРНУТЬСЯ", fontSize = 11.sp, letterSpacing = 1.sp) }
            }
            Spacer(Modifier.height(12.dp))
            // Within the Column, fillMaxSize takes the height left after the header and buttons.
            // Padding comes before verticalScroll, so the inset stays fixed while the text scrolls
            // inside it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(BgCard, RoundedCornerShape(2.dp))
                    .padding(10.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Monospace at a small size keeps stack trace lines aligned and fits more of each
                // line on screen.
                Text(
                    text = text,
                    color = TextPrimary,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
