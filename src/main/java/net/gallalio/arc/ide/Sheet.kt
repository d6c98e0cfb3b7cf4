/*
 * Lists the two sheet kinds, GIT and RUN, which carry no data.
 */
package net.gallalio.arc.ide

internal enum class Sheet { GIT, RUN }
