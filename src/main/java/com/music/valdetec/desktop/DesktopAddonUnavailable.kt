/*
 * Subtype of DesktopAddonException that only passes its message to the parent.
 */
package com.music.valdetec.desktop

class DesktopAddonUnavailable(message: String) : DesktopAddonException(message)
