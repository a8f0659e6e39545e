/*
 * Holds composable lambdas as fields of a single object, so each is created once at object
 * initialization and the same instance can be passed wherever it is needed. The account card nests
 * the full account panel inside a bordered, rounded Surface. The remaining fields are orange text
 * labels and a close icon for account actions.
 */
package com.music.valdetec.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the Wiwy account screens.
@Suppress("ClassName")
object ComposableSingletonsWiwyAccountUi {
    /**
     * Passed as the Surface content in [accountCard], so the full (non-compact) panel is the one
     * shown inside the bordered card.
     */
    internal val accountPanel: @Composable () -> Unit = { WiwyAccountPanel(required = false) }
    /**
     * Width is capped at 580dp but fills narrower space. Padding comes before the Surface's own
     * border, so it acts as an outer margin: in an 800dp window the card takes 580dp and its
     * border encloses 540dp.
     */
    internal val accountCard: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.widthIn(max = 580.dp).fillMaxWidth().padding(20.dp),
            shape = RoundedCornerShape(22.dp),
            border = BorderStroke(1.dp, WiwyOrange),
            content = accountPanel,
        )
    }
    /**
     * The RowScope receiver lets these labels fill row-based content slots, such as a Button's
     * content.
     */
    internal val recoverPasswordLabel: @Composable RowScope.() -> Unit = { Text("Recuperar contraseña", color = WiwyOrange) }
    internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "Cerrar", tint = WiwyOrange) }
    internal val verifyAccessLabel: @Composable RowScope.() -> Unit = { Text("Verificar acceso", color = WiwyOrange) }
    internal val retryLabel: @Composable RowScope.() -> Unit = { Text("Reintentar", color = WiwyOrange) }
    internal val logoutLabel: @Composable RowScope.() -> Unit = { Text("Cerrar sesión", color = WiwyOrange) }
}
