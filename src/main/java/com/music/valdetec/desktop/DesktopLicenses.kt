package com.music.valdetec.desktop

/** What the app is built on, for the licences page: the libraries it bundles and the programs it runs. */
val desktopLicenses = listOf(
    DesktopLicenseGroup(
        "Bibliotecas incluidas",
        listOf(
            DesktopLicense("Kotlin", "Apache License 2.0", "https://github.com/JetBrains/kotlin"),
            DesktopLicense("Compose Multiplatform", "Apache License 2.0", "https://github.com/JetBrains/compose-multiplatform"),
            DesktopLicense("Skiko", "Apache License 2.0", "https://github.com/JetBrains/skiko"),
            DesktopLicense("Material Components and Icons", "Apache License 2.0", "https://github.com/google/material-design-icons"),
            DesktopLicense("kotlinx.coroutines", "Apache License 2.0", "https://github.com/Kotlin/kotlinx.coroutines"),
            DesktopLicense("kotlinx.serialization", "Apache License 2.0", "https://github.com/Kotlin/kotlinx.serialization"),
            DesktopLicense("Ktor", "Apache License 2.0", "https://github.com/ktorio/ktor"),
            DesktopLicense("Coil", "Apache License 2.0", "https://github.com/coil-kt/coil"),
            DesktopLicense("AndroidX Lifecycle", "Apache License 2.0", "https://developer.android.com/jetpack/androidx/releases/lifecycle"),
        ),
    ),
    DesktopLicenseGroup(
        "Programas",
        listOf(
            DesktopLicense("FFmpeg", "GNU LGPL 2.1 or later", "https://ffmpeg.org/legal.html", "Decodes the audio; run as a separate program."),
        ),
    ),
)
