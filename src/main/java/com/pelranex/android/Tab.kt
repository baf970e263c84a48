package com.pelranex.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs one tab's icon with the text shown under it.
 */
data class Tab(val icon: ImageVector, val label: String)
