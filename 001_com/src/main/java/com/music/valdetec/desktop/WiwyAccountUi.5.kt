package com.music.valdetec.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun WiwySettingsAccount() {
    WiwyAction("Mi cuenta WiwyMusic · Premium", onClick = {
        WiwyAccount.showAccount = true
    })
}

@Composable
fun WiwySettingsUpdate() {
    WiwyAction(
        label = "Buscar actualización",
        download = true,
        onClick = { WiwyAccount.updateRequest++ })
}

@Composable
fun WiwySettingsLogout() {
    val scope = rememberCoroutineScope()
    // The launch uses a scope tied to this composable, so the logout coroutine is cancelled if the
    // composable leaves composition.
    WiwyAction("Cerrar sesión", onClick = { scope.launch { WiwyAccount.logout() } })
}


/**
 * Barra de progreso animada con un reflejo que recorre la barra.
 */
@Composable
fun WiwyProgress(fraction: Float?) {
    val infinite = rememberInfiniteTransition(label = "descarga")
    // shine runs linearly from -1 to 2 over 1300 ms, then restarts at -1, so it covers a span
    // three times the 0..1 range and spends part of each cycle outside it.
    val shine by infinite.animateFloat(
        initialValue = -1f, targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing)),
        label = "reflejo"
    )
    // A 3dp corner radius on a 6dp tall bar is half the height, giving fully rounded ends.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
    ) {
        wiwyProgressDraw(fraction, shine, this)
    }
}
