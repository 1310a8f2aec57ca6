package com.garderex.userapp.update

private const val ANDROID_DOWNLOAD_PAGE = "https://www.download-page.example/d.php"

fun String.isHttpUrl(): Boolean =
    startsWith("https://", ignoreCase = true) ||
        startsWith("http://", ignoreCase = true)
