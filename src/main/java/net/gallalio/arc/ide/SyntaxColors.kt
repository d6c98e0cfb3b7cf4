package net.gallalio.arc.ide

import androidx.compose.ui.graphics.Color

/** Token colours passed to the highlighter. */
data class SyntaxColors(val comment: Color, val string: Color, val number: Color, val keyword: Color)
