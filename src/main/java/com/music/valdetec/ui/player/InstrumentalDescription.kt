/*
 * Semantics block that sets the given instrumental text as the element's content description for
 * accessibility services.
 */
package com.music.valdetec.ui.player

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class InstrumentalDescription(
    private val instrumental: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = instrumental
    }
}
