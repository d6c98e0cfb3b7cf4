package net.gallalio.arc.ide

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Highlights the editor buffer by [lang] with the given [colors]; offsets map one to one. */
class SyntaxTransformation(private val lang: Language, private val colors: SyntaxColors) : VisualTransformation {
    /**
     * Identity mapping is only valid because highlighting adds colour spans without inserting or
     * removing characters; any change in length would misplace the cursor and selection.
     */
    override fun filter(text: AnnotatedString) = TransformedText(highlight(text.text, lang, colors), OffsetMapping.Identity)
}
