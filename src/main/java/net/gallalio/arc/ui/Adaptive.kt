package net.gallalio.arc.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/** True when the screen is at least 600dp wide. */
@Composable
fun isWide(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

/** True when the screen is at least 900dp wide. */
@Composable
fun isExtraWide(): Boolean = LocalConfiguration.current.screenWidthDp >= 900
