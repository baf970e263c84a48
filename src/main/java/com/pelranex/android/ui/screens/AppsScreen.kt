package com.pelranex.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelranex.android.ui.theme.AccentGreen
import com.pelranex.android.ui.theme.BgDark
import com.pelranex.android.ui.theme.TextDimmed
import com.pelranex.android.ui.theme.TextPrimary
import com.pelranex.android.ui.viewmodel.MainViewModel

/** The values PelranexVpnService.applySplitTunnel reads, with their labels. */
private val splitModes = listOf(
    "off" to "Выкл — туннелировать все приложения",
    "allow" to "Только выбранные",
    "disallow" to "Все, кроме выбранных",
)

/** Split-tunnel editor: the mode, then the installed apps that the mode applies to. */
@Composable
fun AppsScreen(vm: MainViewModel) {
    val splitMode by vm.splitMode.collectAsState()
    val splitApps by vm.splitApps.collectAsState()
    // Loaded off the main thread each time the tab is opened.
    val apps by produceState(emptyList<MainViewModel.AppInfo>()) { value = vm.loadInstalledApps() }

    LazyColumn(modifier = Modifier.fillMaxSize().background(BgDark).padding(horizontal = 16.dp)) {
        item {
            Spacer(Modifier.height(16.dp))
            SectionLabel("РАЗДЕЛЬНОЕ ТУННЕЛИРОВАНИЕ")
            Spacer(Modifier.height(8.dp))
            PelranexCard {
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    splitModes.forEach { (mode, label) ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { vm.setSplitMode(mode) }
                                .padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = splitMode == mode,
                                onClick = { vm.setSplitMode(mode) },
                                colors = RadioButtonDefaults.colors(selectedColor = AccentGreen, unselectedColor = TextDimmed),
                            )
                            Text(label, color = TextPrimary, fontSize = 13.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            SectionLabel("ПРИЛОЖЕНИЯ  [${apps.size}]")
            Spacer(Modifier.height(8.dp))
        }
        items(apps, key = { it.packageName }) { app ->
            PelranexCard {
                Row(
                    modifier = Modifier.clickable { vm.toggleSplitApp(app.packageName) }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(app.label, color = TextPrimary, fontSize = 13.sp)
                        Text(
                            if (app.isSystem) "${app.packageName} · системное" else app.packageName,
                            color = TextDimmed,
                            fontSize = 10.sp,
                        )
                    }
                    Checkbox(
                        checked = app.packageName in splitApps,
                        onCheckedChange = { vm.toggleSplitApp(app.packageName) },
                        colors = CheckboxDefaults.colors(
                            checkedColor = AccentGreen,
                            uncheckedColor = TextDimmed,
                            checkmarkColor = BgDark,
                        ),
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
