/*
 * Renders a scrolling settings screen that reads five StateFlow values from MainViewModel and
 * forwards every user change back through that view model's setters. The screen keeps no state of
 * its own except the unsaved draft in the custom argument field. Because each switch shows the
 * collected value, a toggle moves only once the view model publishes the new value. SettingsScreen
 * lays the sections out in a fixed order and hands each row to the private helpers below. Each
 * helper wraps its content in PelranexCard.
 */
package com.pelranex.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelranex.android.ui.theme.AccentGreen
import com.pelranex.android.ui.theme.BgCardElevated
import com.pelranex.android.ui.theme.BgDark
import com.pelranex.android.ui.theme.BorderActive
import com.pelranex.android.ui.theme.BorderColor
import com.pelranex.android.ui.theme.TextDimmed
import com.pelranex.android.ui.theme.TextPrimary
import com.pelranex.android.ui.theme.TextSecondary
import com.pelranex.android.ui.viewmodel.MainViewModel

@Composable
fun SettingsScreen(vm: MainViewModel) {
    // Each collectAsState call recomposes the screen when its flow emits, so the controls below
    // always show the view model's current value rather than a local copy.
    val autostart by vm.autostart.collectAsState()
    val watchdog by vm.watchdogEnabled.collectAsState()
    val customArgs by vm.customArgs.collectAsState()

    val blockQuic by vm.blockQuic.collectAsState()
    val ipv6Enabled by vm.ipv6Enabled.collectAsState()

    // Padding is applied before verticalScroll, so the horizontal margin stays fixed while the
    // content scrolls inside it. Scrolling lets the column grow past the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(16.dp))
        SectionLabel("НАСТРОЙКИ")
        Spacer(Modifier.height(16.dp))

        // -- Toggles --
        SettingToggle("Автозапуск", "Запускать при включении устройства", autostart) { vm.setAutostart(it) }
        Spacer(Modifier.height(8.dp))
        SettingToggle("Watchdog", "Перезапускать движок при падении", watchdog) { vm.setWatchdog(it) }

        Spacer(Modifier.height(24.dp))
        SectionLabel("СЕТЬ")
        Spacer(Modifier.height(8.dp))

        SettingToggle(
            "Блокировать QUIC",
            "Вкл по умолчанию. Чинит видео YouTube: рубит QUIC(UDP:443), DNS не трогает",
            blockQuic
        ) { vm.setBlockQuic(it) }

        Spacer(Modifier.height(8.dp))

        SettingToggle(
            "IPv6",
            "По умолчанию выкл. Включайте, только если интернет у вас по IPv6",
            ipv6Enabled
        ) { vm.setIpv6Enabled(it) }

        Spacer(Modifier.height(24.dp))
        SectionLabel("СВОЯ СТРОКА CIADPI")
        Spacer(Modifier.height(8.dp))
        // The saved value becomes the card's starting draft. Only an explicit save or reset
        // reaches setCustomArgs, so typing alone never changes the view model.
        CustomArgsCard(
            initial = customArgs,
            onSave = { vm.setCustomArgs(it) }
        )

        Spacer(Modifier.height(24.dp))
        SectionLabel("ИНФОРМАЦИЯ")
        Spacer(Modifier.height(8.dp))

        // These rows are fixed labels and are not tied to any view model state.
        InfoCard(
            listOf(
                "Движок"    to "ciadpi (byedpi)",
                "Туннель"   to "hev-socks5-tunnel",
                "Механизм"  to "VpnService + SOCKS5",
                "Root"      to "Не требуется",
            )
        )

        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun CustomArgsCard(initial: String, onSave: (String) -> Unit) {
    // The remember call is keyed on initial, so the draft resets to the saved value whenever the
    // view model emits a different one, and any unsaved typing is lost. Between such emits, typing
    // only updates this local state.
    var text by remember(initial) { mutableStateOf(initial) }
    PelranexCard {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                "Аргументы ciadpi, напр. --disorder 1+s --oob 1+s. " +
                        "После сохранения появится стратегия «Своя строка» в списке на главном экране.",
                color = TextDimmed,
                fontSize = 10.sp
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
                placeholder = { Text("--disorder 1+s --oob 1+s", color = TextDimmed, fontSize = 12.sp) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    cursorColor = AccentGreen,
                    focusedBorderColor = BorderActive,
                    unfocusedBorderColor = BorderColor
                ),
                shape = RoundedCornerShape(2.dp)
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onSave(text.trim()) },
                    shape = RoundedCornerShape(2.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AccentGreen,
                        contentColor = BgDark
                    )
                ) { Text("СОХРАНИТЬ", fontSize = 11.sp) }
                OutlinedButton(
                    onClick = { text = ""; onSave("") },
                    shape = RoundedCornerShape(2.dp),
                    border = BorderStroke(1.dp, BorderColor),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = TextSecondary)
                ) { Text("СБРОСИТЬ", fontSize = 11.sp) }
            }
        }
    }
}

/**
 * The row holds no state of its own, and the caller supplies both the value and the change
 * handler.
 */
@Composable
private fun SettingToggle(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    PelranexCard {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the texts all width left over after the Switch, so a long subtitle
            // wraps instead of pushing the Switch off the edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = TextPrimary, fontSize = 13.sp)
                Text(subtitle, color = TextDimmed, fontSize = 10.sp)
            }

            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = BgDark,
                    checkedTrackColor = AccentGreen,
                    uncheckedThumbColor = TextDimmed,
                    uncheckedTrackColor = BgCardElevated
                )
            )
        }
    }
}

@Composable
private fun InfoCard(items: List<Pair<String, String>>) {
    PelranexCard {
        Column(modifier = Modifier.padding(12.dp)) {
            // Each Pair is destructured into a label shown on the left and a value shown on the
            // right, with SpaceBetween pushing them apart.
            items.forEachIndexed { i, (k, v) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(k, color = TextDimmed, fontSize = 11.sp)
                    Text(v, color = TextSecondary, fontSize = 11.sp)
                }
                // A divider goes only between rows. With four items, i = 0, 1 and 2 get one and i
                // = 3 does not, and an empty list draws just the padded column.
                if (i < items.size - 1) {
                    Spacer(Modifier.height(6.dp))
                    HorizontalDivider(thickness = 0.5.dp, color = BorderColor)
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}
