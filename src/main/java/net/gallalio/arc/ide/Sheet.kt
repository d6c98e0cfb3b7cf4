package net.gallalio.arc.ide

/**
 * Which bottom sheet is shown: git tools or the run panel.
 */
private enum class Sheet { GIT, RUN }
