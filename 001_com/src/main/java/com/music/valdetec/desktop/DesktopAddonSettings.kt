package com.music.valdetec.desktop

import kotlin.jvm.Volatile

object DesktopAddonSettings {
    /**
     * Volatile so a change made on one thread is seen by others; read once at first use, with true
     * as the fallback.
     */
    @Volatile
    var dolbyAtmosEnabled: Boolean = DesktopPersistence().boolean("dolby_atmos", true)
}
