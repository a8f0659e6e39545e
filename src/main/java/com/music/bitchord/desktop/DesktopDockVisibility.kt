package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopPlatform
import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

/**
 * Shows or hides the macOS Dock icon by switching the NSApplication
 * activation policy through the Objective-C runtime.
 */
object DesktopDockVisibility {
    /**
     * Values match AppKit's NSApplicationActivationPolicy: regular shows the Dock icon, accessory
     * hides it. An NSInteger is 64 bits wide, so they go as Longs.
     */
    private const val REGULAR = 0L
    private const val ACCESSORY = 1L

    fun setHidden(hidden: Boolean) {
        // Other platforms return without loading libobjc.
        if (!DesktopPlatform.isMac()) return
        // Any native lookup or call failure is only logged, so callers never see an exception.
        runCatching {
            val objc = NativeLibrary.getInstance("/usr/lib/libobjc.A.dylib")
            val getClass = objc.getFunction("objc_getClass")
            val registerSelector = objc.getFunction("sel_registerName")
            val send = objc.getFunction("objc_msgSend")
            val application = getClass.invokePointer(arrayOf("NSApplication"))
                ?: error("NSApplication class unavailable")
            val shared = registerSelector.selector("sharedApplication")
            val app = send.invokePointer(arrayOf(application, shared))
                ?: error("NSApplication instance unavailable")
            val setPolicy = registerSelector.selector("setActivationPolicy:")
            val policy = if (hidden) ACCESSORY else REGULAR
            // setActivationPolicy: returns a BOOL, so zero means macOS refused the change.
            check(send.invokeInt(arrayOf(app, setPolicy, policy)) != 0) {
                "macOS rejected activation policy $policy"
            }
        }.onFailure {
            DesktopTrackLog.log("Dock visibility update failed: ${it.message}")
        }
    }

    private fun Function.selector(name: String): Pointer =
        invokePointer(arrayOf(name)) ?: error("Objective-C selector unavailable: $name")
}
