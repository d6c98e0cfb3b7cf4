package net.gallalio.arc.ide

import androidx.compose.runtime.MutableState
import net.gallalio.arc.net.ArcApi
import net.gallalio.arc.net.TreeListing

// Reloads the listing at its current path (or the default one when nothing is listed yet).
internal suspend fun refreshIdeListing(
    busy: MutableState<Boolean>,
    api: ArcApi,
    listing: MutableState<TreeListing?>,
    error: MutableState<String?>,
) {
    // A null path is passed on when nothing is listed yet, leaving browse to choose the default.
    browse(busy, api, listing, error, listing.value?.path)
}
