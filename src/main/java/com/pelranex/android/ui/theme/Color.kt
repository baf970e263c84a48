package com.pelranex.android.ui.theme

import androidx.compose.ui.graphics.Color

// Dark terminal look with a green accent.
val BgDark         = Color(0xFF0A0C0A)
val BgCard         = Color(0xFF121612)
val BgCardElevated = Color(0xFF1B211B)
val BorderColor    = Color(0xFF2A332A)
val BorderActive   = Color(0xFF2FA866)

val AccentGreen    = Color(0xFF3DDC84)
val AccentGreenDim = Color(0xFF2A9A5C)

val TextPrimary    = Color(0xFFE4EBE4)
val TextSecondary  = Color(0xFFA9B4A9)
val TextDimmed     = Color(0xFF76827A)

val StatusRunning  = AccentGreen
val StatusStopped  = Color(0xFF9AA09A)
val StatusError    = Color(0xFFFF5A5A)

// Log lines, picked by their marker.
val LogError   = StatusError
val LogWarn    = Color(0xFFFFC247)
val LogSuccess = AccentGreen
val LogInfo    = TextSecondary
