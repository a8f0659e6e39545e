package com.music.valdetec.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val WiwyOrange = Color(0xFFFF7A00)

@Composable
private fun WiwyPreferencesLoading() {
    val scope = rememberCoroutineScope()
    val error by WiwyAccount.accessError.collectAsState()
    Column(
        Modifier.fillMaxSize().background(Color.Black).padding(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = WiwyOrange)
        Text("Cargando tus preferencias…", color = Color.White, modifier = Modifier.padding(20.dp))
        // The spinner and buttons always stay visible; the error line appears only while
        // accessError is non-null.
        error?.let {
            Text(it, color = WiwyOrange)
        }

        // Incrementing rather than assigning gives every tap a new value, so repeated retries
        // differ from the last one.
        TextButton(onClick = { WiwyAccount.refreshRequest++ }) {
            Text("Reintentar")
        }
        // The reload is a suspend call, so it runs in the composition's scope and is cancelled if
        // this screen leaves composition mid-reload.
        TextButton(onClick = { scope.launch { wiwyPreferencesLoadingReload() } }) {
            Text("Recuperar sin borrar login")
        }
    }
}
