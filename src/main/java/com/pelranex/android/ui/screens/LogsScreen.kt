/*
 * Shows the view model's log lines as a scrolling, colour-coded list that keeps the newest line in
 * view. collectAsState turns the logLines stream into Compose state, so each new emission
 * recomposes the list. An effect keyed on the line count scrolls to the last item, and
 * logLineColor picks each line's colour from the markers it contains.
 */
package com.pelranex.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelranex.android.ui.theme.BgCard
import com.pelranex.android.ui.theme.BgDark
import com.pelranex.android.ui.theme.LogError
import com.pelranex.android.ui.theme.LogInfo
import com.pelranex.android.ui.theme.LogSuccess
import com.pelranex.android.ui.theme.LogWarn
import com.pelranex.android.ui.theme.TextSecondary
import com.pelranex.android.ui.viewmodel.MainViewModel

@Composable
fun LogsScreen(vm: MainViewModel) {
    val logLines by vm.logLines.collectAsState()
    val listState = rememberLazyListState()

    // Автоскролл вниз при каждой новой строке
    LaunchedEffect(logLines.size) {
        // The guard matters because an empty list would give index -1. Since the effect is keyed
        // on size alone, replacing the list with one of equal length does not scroll.
        if (logLines.isNotEmpty()) {
            listState.animateScrollToItem(logLines.size - 1)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .padding(horizontal = 16.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        // The header count comes from the same collected list, so it updates on the same
        // recomposition as the rows.
        SectionLabel("ЛОГИ TPWS  [${logLines.size}]")
        Spacer(Modifier.height(8.dp))

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BgCard)
                .padding(8.dp)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                items(logLines) { line ->
                    val color = logLineColor(line)
                    Text(
                        text = line,
                        style = MaterialTheme.typography.labelSmall,
                        color = color
                    )
                }
            }
        }
    }
}

// Определяем цвет строки лога по тегу/маркеру
private fun logLineColor(line: String): Color = when {
    // Branches are checked top to bottom and the first match wins, so "Watchdog error" and "✓
    // error" are both shown in LogError. The error check is case-insensitive, so "ERROR" and
    // "Error" also match.
    line.contains("✗") || line.contains("error", ignoreCase = true) -> LogError
    line.contains("↺") || line.contains("Watchdog") -> LogWarn
    line.contains("→") || line.contains("✓") -> LogSuccess
    // A line with none of the markers above falls through to LogInfo.
    line.contains("■") -> TextSecondary
    else -> LogInfo
}
