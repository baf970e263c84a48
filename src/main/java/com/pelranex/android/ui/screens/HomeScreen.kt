/*
 * Draws the app's main screen from the state flows of MainViewModel, and sends taps back to it as
 * calls to start, stop, selectStrategy, setFavorite and the auto-detect start and cancel pair.
 * HomeScreen collects every flow once at the top and passes plain values down, so the whole tree
 * recomposes whenever any flow emits. One local flag opens the strategy bottom sheet. Picking an
 * entry there forwards the id to the view model and closes the sheet. The private helpers build
 * the status card, the ping tiles and the picker list, while SectionLabel and PelranexCard are the
 * small shared pieces the layout is built from.
 */
package com.pelranex.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelranex.android.model.Strategy
import com.pelranex.android.ui.theme.AccentGreen
import com.pelranex.android.ui.theme.AccentGreenDim
import com.pelranex.android.ui.theme.BgCard
import com.pelranex.android.ui.theme.BgCardElevated
import com.pelranex.android.ui.theme.BgDark
import com.pelranex.android.ui.theme.BorderActive
import com.pelranex.android.ui.theme.BorderColor
import com.pelranex.android.ui.theme.StatusError
import com.pelranex.android.ui.theme.StatusRunning
import com.pelranex.android.ui.theme.StatusStopped
import com.pelranex.android.ui.theme.TextDimmed
import com.pelranex.android.ui.theme.TextPrimary
import com.pelranex.android.ui.theme.TextSecondary
import com.pelranex.android.ui.viewmodel.MainViewModel

@Composable
fun HomeScreen(vm: MainViewModel) {
    // collectAsState turns each view model flow into Compose state. Reading it through the
    // delegate makes this screen recompose every time that flow emits.
    val isRunning    by vm.isRunning.collectAsState()
    val strategies   by vm.strategies.collectAsState()
    val selectedId   by vm.selectedStrategyId.collectAsState()
    val restarts     by vm.watchdogRestarts.collectAsState()
    val pingYt       by vm.pingYoutube.collectAsState()
    val pingDc       by vm.pingDiscord.collectAsState()
    val autoDetect   by vm.autoDetectProgress.collectAsState()
    val favoriteId   by vm.favoriteStrategyId.collectAsState()

    // remember keeps the picker flag across recompositions but not across configuration changes,
    // because rememberSaveable is not used.
    var showStrategyPicker by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()


    // verticalScroll comes after padding, so the 16dp side inset stays fixed while the content
    // scrolls. The scroll lets the auto-detect card and the monitor stay reachable on short
    // screens.
    Column(
        modifier            = Modifier.fillMaxSize().background(BgDark).padding(horizontal = 16.dp).verticalScroll(scrollState),
    ) {
        Spacer(Modifier.height(16.dp))
        SectionLabel("PELRANEX // DPI BYPASS · v2.8")
        Spacer(Modifier.height(16.dp))

        // Статус-карточка
        StatusCard(isRunning, restarts)
        Spacer(Modifier.height(12.dp))

        // Выбор стратегии
        SectionLabel("СТРАТЕГИЯ")
        Spacer(Modifier.height(6.dp))

        // Looks up the full Strategy for the selected id. The result is null when nothing is
        // selected or the id is not in the list. In that case the placeholder text shows and the
        // description line is skipped.
        val selectedStrategy = strategies.find { it.id == selectedId }

        Row(
            modifier          = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.weight(1f)
                    .border(BorderStroke(1.dp, if (isRunning) BorderActive else BorderColor), RoundedCornerShape(2.dp))
                    .clickable(enabled = !isRunning) {
                        showStrategyPicker = true
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart // поднимаем контент к верху
            ) {
                Column {
                    Text(
                        selectedStrategy?.name ?: "Выберите стратегию",
                        color        = TextPrimary,
                        fontSize     = 13.sp,
                        fontWeight   = FontWeight.Normal,
                        maxLines     = 1,
                        overflow     = TextOverflow.Ellipsis
                    )
                    selectedStrategy?.let {
                        Text(
                            it.description,
                            color      = TextDimmed,
                            fontSize   = 10.sp,
                            maxLines   = 1,
                            overflow   = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // Toggles the favorite: if the selected strategy already is the favorite, it passes
            // null to clear it, otherwise it marks the selected id. If both ids are null they
            // compare equal, so the star shows filled and a tap sends null again.
            IconButton(onClick = { vm.setFavorite(if (favoriteId == selectedId) null else selectedId) }) {
                Icon(
                    if (favoriteId == selectedId) Icons.Default.Star else Icons.Outlined.Star,
                    "Избранное",
                    tint = if (favoriteId == selectedId) AccentGreen else TextDimmed,
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // Кнопка Старт/Стоп
        Button(
            onClick  = { if (isRunning) vm.stop() else vm.start() },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape    = RoundedCornerShape(2.dp),
            colors   = ButtonDefaults.buttonColors(
                containerColor = if (isRunning) BgCardElevated else AccentGreen,
                contentColor = if (isRunning) AccentGreen else BgDark,
            ),
            border = if (isRunning) BorderStroke(1.dp, AccentGreen) else null
        ) {
            // Both this label and the onClick above follow isRunning, so one tap stops a running
            // tunnel and the next starts it. While running, the colors invert to a dark fill with
            // a green border and green text.
            Text(
                text = if (isRunning) "[ СТОП ]" else "[ ЗАПУСТИТЬ ]",
                fontSize   = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
        }
        Spacer(Modifier.height(8.dp))


        // Автоподбор
        OutlinedButton(
            onClick  = { if (autoDetect != null) vm.cancelAutoDetect() else vm.startAutoDetect() },
            modifier = Modifier.fillMaxWidth().height(40.dp),
            shape    = RoundedCornerShape(2.dp),
            colors   = ButtonDefaults.outlinedButtonColors(contentColor = TextSecondary),
            border   = BorderStroke(1.dp, BorderColor),
        ) {
            // autoDetect also serves as the running flag for auto-detection. Non-null means a run
            // is in progress and this button cancels it. Null means idle and the button starts
            // one.
            Text(
                text = if (autoDetect != null) "ОТМЕНА АВТОПОДБОРА" else "[ АВТОПОДБОР ]",
                fontSize   = 12.sp,
                letterSpacing = 1.sp,
            )
        }

        // Прогресс автоподбора
        autoDetect?.let { progress ->
            Spacer(Modifier.height(12.dp))
            // This progress block exists only while autoDetect is non-null, so it disappears as
            // soon as the view model clears the value.
            SectionLabel("АВТОПОДБОР")
            Spacer(Modifier.height(6.dp))
            PelranexCard {
                Column(modifier = Modifier.padding(12.dp)) {
                    // index is zero-based, so it is shown plus one. For index 2 of total 5 the
                    // text reads "Тест 3/5".
                    Text(
                        "Тест ${progress.index + 1}/${progress.total}: ${progress.current.name}",
                        color    = TextPrimary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The fraction uses the same plus-one count, so test 3 of 5 fills 0.6 of the
                    // bar and the last test fills all of it. A total of 0 would make the float
                    // division give Infinity instead of throwing.
                    LinearProgressIndicator(
                        progress = { (progress.index + 1).toFloat() / progress.total },
                        modifier = Modifier.fillMaxWidth(),
                        color    = AccentGreen,
                        trackColor = BorderColor,
                    )
                    progress.bestStrategy?.let { best ->
                        Spacer(Modifier.height(4.dp))
                        // Shown only once bestStrategy is non-null. The score is printed over a
                        // fixed 2.
                        Text("Лучшая: ${best.name} (${progress.bestScore}/2)", color = AccentGreenDim, fontSize = 10.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // The monitor appears only while running. The ping flows are still collected at the top
        // either way, so the tiles show the latest values again as soon as they reappear.
        if (isRunning) {
            SectionLabel("МОНИТОР")
            Spacer(Modifier.height(6.dp))

            // Пинг
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.Top,
            ) {
                // Equal weights split the row in half between the two tiles, with 8dp between them
                // from spacedBy.
                PingCard("YouTube", pingYt, modifier = Modifier.weight(1f))
                PingCard("Discord", pingDc, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))

        }
        Spacer(Modifier.height(16.dp))
    }

    // Bottom sheet выбора стратегии
    if (showStrategyPicker) {
        // The sheet sits outside the scrolling Column and is shown only while the flag is set.
        // onSelect forwards the id and then closes the sheet, while onDismiss only closes it and
        // leaves the selection unchanged.
        StrategyPickerSheet(
            strategies   = strategies,
            selectedId   = selectedId,
            favoriteId   = favoriteId,
            onSelect     = { vm.selectStrategy(it); showStrategyPicker = false },
            onDismiss    = { showStrategyPicker = false },
        )
    }
}

@Composable
private fun StatusCard(isRunning: Boolean, restarts: Int) {
    // One color drives both the dot and the headline, so the two always agree.
    val color = if (isRunning) StatusRunning else StatusStopped
    PelranexCard {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // An 8dp square with 4dp corners draws as a round dot.
            Box(modifier = Modifier.size(8.dp).background(color, RoundedCornerShape(4.dp)))
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isRunning) "РАБОТАЕТ" else "ОСТАНОВЛЕН",
                    color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
                )
                Text(
                    text = if (isRunning) "VPN туннель активен" else "Нажмите Запустить",
                    color = TextSecondary, fontSize = 11.sp,
                )
            }
            // The watchdog restart count shows only when above zero. For example, 3 shows "↺3".
            if (restarts > 0) Text("↺$restarts", color = TextDimmed, fontSize = 11.sp)
        }
    }
}

@Composable
private fun PingCard(
    label: String,
    pingMs: Long?,
    modifier: Modifier = Modifier,
) {
    PelranexCard(modifier = modifier) {
        Column(
            modifier            = Modifier.padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(label, color = TextDimmed, fontSize = 9.sp, letterSpacing = 1.sp)
            Spacer(Modifier.height(4.dp))
            // null and negative values both print "---" but differ in color: null is drawn in
            // StatusError and negative in TextDimmed. Values below 200 are green, 200 to 499
            // orange, and 500 or more StatusError. For example, 350 shows "350ms" in orange.
            Text(
                text = when {
                    pingMs == null -> "---"
                    pingMs < 0     -> "---"
                    else           -> "${pingMs}ms"
                },
                color = when {
                    pingMs == null -> StatusError
                    pingMs < 0     -> TextDimmed
                    pingMs < 200   -> AccentGreen
                    pingMs < 500   -> Color(0xFFFFA500)
                    else           -> StatusError
                },
                fontSize   = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun StrategyPickerSheet(
    strategies: List<Strategy>,
    selectedId: String?,
    favoriteId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest fires when the user dismisses the sheet. The caller only resets its flag
    // there, so the sheet is removed on the next recomposition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor   = BgCard,
        dragHandle       = { BottomSheetDefaults.DragHandle(color = BorderColor) },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 32.dp),
        ) {
            Text("СТРАТЕГИЯ", color = TextDimmed, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(12.dp))
            // Each strategy gets one row built with forEach inside a plain Column. Every row is
            // composed at once instead of lazily.
            strategies.forEach { s ->
                val isSelected = s.id == selectedId
                // clip comes before background and clickable, so both the fill and the click
                // ripple stay inside the rounded shape. padding comes after clickable, so the
                // padded area is part of the tap target.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(2.dp))
                        .background(if (isSelected) BgCardElevated else Color.Transparent)
                        .border(BorderStroke(if (isSelected) 1.dp else 0.dp, if (isSelected) BorderActive else Color.Transparent), RoundedCornerShape(2.dp))
                        .clickable { onSelect(s.id) }.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(s.name, color = if (isSelected) AccentGreen else TextPrimary, fontSize = 13.sp)
                        Text(s.description, color = TextDimmed, fontSize = 10.sp)
                    }
                    // The small star marks whichever row matches favoriteId, independent of which
                    // row is selected.
                    if (favoriteId == s.id) Icon(Icons.Default.Star, null, tint = AccentGreenDim, modifier = Modifier.size(14.dp))
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

@Composable
fun SectionLabel(text: String) {
    // Uses the same small, bold, widely spaced style as the sheet heading, so section titles look
    // alike across the screen.
    Text(text, color = TextDimmed, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
}

@Composable
fun PelranexCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so a weight passed from a Row, as PingCard does, still
    // sizes the card. fillMaxWidth then fills the width that remains.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, BorderColor), RoundedCornerShape(2.dp))
            .background(BgCard, RoundedCornerShape(2.dp))
    ) { content() }
}
