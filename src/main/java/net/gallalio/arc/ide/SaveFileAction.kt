package net.gallalio.arc.ide

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.gallalio.arc.net.ArcApi

/**
 * Function object that forwards its captured scope, API and seven states unchanged, in order, to
 * ideScreenLambda18 and returns that call's result.
 */
class IdeScreenKtExternalSyntheticLambda18(
    val scope: CoroutineScope,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val api: ArcApi,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return ideScreenLambda18(scope, state1, state2, state3, api, state4, state5)
    }
}
