package net.gallalio.arc.ide

import net.gallalio.arc.net.Root

// Click handler for a root row: opens the root's directory.
internal class OpenRootDirAction(
    private val onOpenDir: (String) -> Unit,
    private val root: Root,
) : () -> Unit {
    /**
     * Passes root.path as it stands, with no check or normalising.
     */
    override fun invoke() {
        onOpenDir(root.path)
    }
}
