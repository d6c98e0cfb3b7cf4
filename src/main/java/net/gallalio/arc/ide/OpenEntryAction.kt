package net.gallalio.arc.ide

import net.gallalio.arc.net.Entry

// Click handler for a listing-entry row — directories go to onOpenDir, files to onOpenFile.
internal class OpenEntryAction(
    private val entry: Entry,
    private val onOpenDir: (String) -> Unit,
    private val onOpenFile: (String) -> Unit,
) : () -> Unit {
    /**
     * The entry's dir flag alone picks the callback, and exactly one of the two runs per click.
     */
    override fun invoke() {
        if (entry.dir) onOpenDir(entry.path) else onOpenFile(entry.path)
    }
}
