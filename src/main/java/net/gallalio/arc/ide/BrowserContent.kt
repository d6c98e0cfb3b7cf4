/*
 * Renders the file-tree browser from state holders that the class receives and does not create.
 * Each recomposition reads the current listing. Choosing a directory launches browse, which is
 * given the busy, listing and error holders. Choosing a file calls open with the text, saved,
 * openPath, busy and error holders.
 */
package net.gallalio.arc.ide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.launch
import net.gallalio.arc.net.ArcApi
import net.gallalio.arc.net.TreeListing

/** File-tree browser: choosing a directory lists it, choosing a file opens it in the editor. */
internal class BrowserContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: ArcApi,
    private val listing: MutableState<TreeListing?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val text: MutableState<TextFieldValue>,
    private val saved: MutableState<String>,
    private val openPath: MutableState<String>,
) {
    /**
     * As an operator, invoke lets a caller render this with a plain call on the instance, such as
     * browserContent().
     */
    @Composable
    operator fun invoke() {
        // Both callbacks are remembered and keyed on scope and api, so the same lambdas survive
        // recompositions. onDir launches browse itself, while onOpen calls open directly and
        // passes the scope along to it.
        Browser(
            listing = listing.value,
            onDir = remember(scope, api) { { p: String -> scope.launch { browse(busy, api, listing, error, p) } } },
            onOpen =
                remember(scope, api) {
                    { p: String -> open(scope, busy, api, text, saved, openPath, error, p) }
                },
        )
    }
}
