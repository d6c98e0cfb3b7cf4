package net.gallalio.arc.ide

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import net.gallalio.arc.net.ArcApi

/**
 * Function object that forwards its captured scope, API and five states unchanged, in order, to
 * saveFile and returns that call's result.
 */
class SaveFileAction(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val openPath: MutableState<String>,
    val text: MutableState<TextFieldValue>,
    val api: ArcApi,
    val saved: MutableState<String>,
    val error: MutableState<String?>,
) : () -> Any? {
    override fun invoke(): Any? {
        return saveFile(scope, busy, openPath, text, api, saved, error)
    }
}
