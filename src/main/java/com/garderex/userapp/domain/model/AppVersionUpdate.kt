/*
 * Decides whether the app needs an update by comparing the installed version with an optional
 * latest version and an optional minimum version. Versions are compared number by number, segment
 * by segment, and a minimum above the local version takes priority over a newer latest version.
 */
package com.garderex.userapp.domain.model

fun resolveAppVersionUpdate(
    localVersion: String,
    latestVersion: String?,
    minimumVersion: String?,
): AppVersionUpdateDecision {
    val local = localVersion.trim()
    val latest = latestVersion.orEmpty().trim()
    val minimum = minimumVersion.orEmpty().trim()
    // Below the minimum, the update is required, and it targets the latest version when that is
    // newer than the minimum, so local 1.0 with minimum 1.2 and latest 1.5 targets 1.5.
    if (minimum.isNotEmpty() && compareAppVersions(minimum, local) > 0) {
        val latestHigher = latest.isNotEmpty() && compareAppVersions(latest, minimum) > 0
        return AppVersionUpdateDecision(
            mode = AppVersionUpdateMode.REQUIRED,
            targetVersion = if (latestHigher) latest else minimum,
            minimumVersion = minimum,
        )
    }
    if (latest.isNotEmpty() && compareAppVersions(latest, local) > 0) {
        return AppVersionUpdateDecision(
            mode = AppVersionUpdateMode.OPTIONAL,
            targetVersion = latest,
            minimumVersion = minimum,
        )
    }
    return AppVersionUpdateDecision(
        mode = AppVersionUpdateMode.NONE,
        targetVersion = "",
        minimumVersion = minimum,
    )
}

fun compareAppVersions(
    left: String,
    right: String,
): Int {
    val leftParts = left.split('.').map { it.versionPart() }
    val rightParts = right.split('.').map { it.versionPart() }
    val maxLength = maxOf(leftParts.size, rightParts.size)
    for (index in 0 until maxLength) {
        // Missing trailing segments count as 0, so 1.2 and 1.2.0 compare equal.
        val compare = leftParts.getOrElse(index) { 0 }.compareTo(rightParts.getOrElse(index) { 0 })
        if (compare != 0) return compare
    }
    return 0
}

private fun String.versionPart(): Int = toIntOrNull() ?: 0
