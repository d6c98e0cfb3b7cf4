package net.gallalio.arc.ide

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/**
 * Word boundaries stop a keyword from matching inside a longer identifier. For example, "if" is
 * not found in "ifx".
 */
private val WORD = Regex("\\b[A-Za-z_][A-Za-z0-9_]*\\b")

// matches, in document order: a comment, a string literal, a number.
// one alternation, so the passes can't disagree about which wins.
private fun spanRegex(lang: Language): Regex {
    val comment = if (lang.hash) "#[^\\n]*" else "//[^\\n]*|/\\*[\\s\\S]*?\\*/"
    // Group 1 is a comment, group 2 a string and group 3 a number. Quoted strings stop at a
    // newline, but backtick strings may span lines. A number looks like "1_000.5".
    return Regex("($comment)|(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'|`(?:\\\\.|[^`\\\\])*`)|(\\b\\d[\\d_]*(?:\\.\\d+)?\\b)")
}

/**
 * Tokenize one source text into an [AnnotatedString]. Simple syntax painting,
 * not compilation: comments, string literals and numbers are colored, and
 * keywords only outside those spans.
 */
fun highlight(text: String, lang: Language, colors: SyntaxColors): AnnotatedString = buildAnnotatedString {
    append(text)
    // An empty text has nothing to style. Other languages reach the same result through empty
    // loops.
    if (lang == Language.PLAIN && text.isEmpty()) return@buildAnnotatedString
    var cursor = 0
    for (span in spanRegex(lang).findAll(text)) {
        // Keywords are painted only in the gap before this span, so "if" inside "// if" keeps the
        // comment color.
        keywordsIn(lang, text, cursor, span.range.first, colors)
        addStyle(
            SpanStyle(
                color = when {
                    span.groups[1] != null -> colors.comment
                    span.groups[2] != null -> colors.string
                    else -> colors.number
                },
            ),
            span.range.first,
            span.range.last + 1,
        )
        // The range is inclusive, so the next gap starts one past its last character.
        cursor = span.range.last + 1
    }
    keywordsIn(lang, text, cursor, text.length, colors)
}

// keyword-color the identifiers in text[start, end).
private fun AnnotatedString.Builder.keywordsIn(lang: Language, text: String, start: Int, end: Int, colors: SyntaxColors) {
    if (lang.keywords.isEmpty() || start >= end) return
    // Matches are relative to the substring, so start is added back to get text offsets.
    for (word in WORD.findAll(text.substring(start, end))) {
        if (word.value in lang.keywords) {
            addStyle(
                SpanStyle(color = colors.keyword),
                start + word.range.first,
                start + word.range.last + 1,
            )
        }
    }
}
