/*
 * Puts text on the system clipboard or opens a URI in the desktop browser, returning any thrown
 * failure as a failed Result.
 */
package com.music.valdetec.desktop

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI

object DesktopExternalLinks {
    fun copy(text: String): Result<Unit> =
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }

    fun open(uri: String): Result<Unit> =
        runCatching {
            // The check fails the Result with this message before getDesktop is called where the
            // desktop is unsupported.
            check(Desktop.isDesktopSupported()) { "This desktop environment cannot open links" }
            Desktop.getDesktop().browse(URI(uri))
        }
}
