package net.gallalio.arc.net

/** Deployed versions of the web and mobile app. */
data class Versions(
    val webCommit: String?,        // git commit of the deployed web
    val webSubject: String?,       // that commit's message
    val mobileVersionName: String?,
    val mobileVersionCode: Int?,
)
