package net.gallalio.arc.net

// Every gauge is nullable: a missing value stays null.
data class Hub(
    val hostname: String,
    val platform: String,
    val uptimeSeconds: Long,
    val cpus: Int,
    val cpuPercent: Int?,
    val load1: Double?,
    val memoryUsedPercent: Int?,
    val diskRootPercent: String?,
    val diskBoxPercent: String?
)
