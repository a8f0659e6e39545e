/*
 * Process-wide Dolby Atmos flag loaded from persistence, defaulting to true; every assignment
 * saves it back.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopPersistence
import kotlin.jvm.Volatile

object DesktopAddonSettings {
    /**
     * Volatile makes assignments visible across threads.
     */
    @Volatile
    var dolbyAtmosEnabled: Boolean = DesktopPersistence().boolean("dolby_atmos", true)
        set(value) {
            field = value
            DesktopPersistence().saveBoolean("dolby_atmos", value)
        }
}
