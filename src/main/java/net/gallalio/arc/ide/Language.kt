/*
 * Chooses a language from a path's extension, giving the highlighter a keyword set and the hash
 * flag. Lookup is exact and case-sensitive, and anything unmatched falls back to PLAIN.
 */
package net.gallalio.arc.ide

/** Source language by file extension — picks the keyword set for [highlight]. Unknown files stay plain. */
enum class Language(
    val keywords: Set<String>,
    val hash: Boolean = false,
) {
    /**
     * The Kotlin keyword set is also applied to .java files.
     */
    KOTLIN(
        keywords =
            setOf(
                "package", "import", "class", "object", "interface", "fun", "val", "var", "if", "else", "when",
                "for", "while", "return", "is", "in", "as", "null", "true", "false", "private", "internal",
                "public", "override", "suspend", "data", "enum", "sealed", "companion", "by", "lateinit",
                "const", "this", "try", "catch", "finally", "throw", "typealias", "operator", "inline",
            ),
    ),
    /**
     * The TypeScript keyword set also covers plain JavaScript and .json files.
     */
    TYPESCRIPT(
        keywords =
            setOf(
                "import", "from", "export", "default", "const", "let", "var", "function", "class", "interface",
                "type", "extends", "implements", "return", "if", "else", "for", "while", "switch", "case",
                "break", "continue", "new", "async", "await", "try", "catch", "finally", "throw", "typeof", "as",
                "null", "undefined", "true", "false", "this", "public", "private", "static",
            ),
    ),
    /**
     * SHELL also covers config formats such as toml, yaml, properties and conf, and it is the only
     * entry with hash set.
     */
    SHELL(
        keywords = setOf("if", "then", "else", "elif", "fi", "for", "while", "do", "done", "case", "esac", "function", "return", "local", "export", "set", "echo", "cd"),
        hash = true,
    ),
    /**
     * PLAIN has no keywords and uses the default hash of false.
     */
    PLAIN(keywords = emptySet()),
    /**
     * The semicolon ends the entry list so that the companion body can follow.
     */
    ;

    /**
     * The extension is the text after the last dot, or empty if there is none. So "App.KT" and
     * "Makefile" both give PLAIN, and "src.v2/README" gives "v2/README", which is also PLAIN.
     */
    companion object {
        /** Route by extension (e.g. `scripts/deploy.sh`, `App.tsx`); anything unknown is [PLAIN]. */
        fun of(path: String): Language =
            when (path.substringAfterLast('.', "")) {
                "kt", "kts", "java" -> KOTLIN
                "ts", "tsx", "js", "jsx", "mjs", "json" -> TYPESCRIPT
                "sh", "bash", "toml", "yaml", "yml", "properties", "conf" -> SHELL
                else -> PLAIN
            }
    }
}
