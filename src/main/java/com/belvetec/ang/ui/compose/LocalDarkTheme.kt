/*
 * Whether the app draws in its dark theme, provided by MainActivity around the whole screen.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.runtime.staticCompositionLocalOf

val LocalDarkTheme = staticCompositionLocalOf { false }
