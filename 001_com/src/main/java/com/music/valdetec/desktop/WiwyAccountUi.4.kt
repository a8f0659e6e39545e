package com.music.valdetec.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val WiwyOrange = Color(0xFFFF7A00)

@Composable
private fun WiwyArtistSetup() {
  val scope = rememberCoroutineScope()
  var query by remember { mutableStateOf("") }
  var results by remember { mutableStateOf(emptyList<WiwyArtist>()) }
  var selected by remember { mutableStateOf(emptyList<WiwyArtist>()) }
  var loading by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  // Debounce typing; short queries fall back to a fixed list of suggested artists.
  LaunchedEffect(query) {
    delay(350)
    loading = true
    // The query is trimmed before the length check, so a single character or only spaces still
    // shows the suggested list.
    val terms = if (query.trim().length >= 2) listOf(query.trim()) else listOf("Luis Miguel", "Shakira", "Bad Bunny", "Juan Gabriel", "Karol G", "Maná")
    results = withContext(Dispatchers.IO) { searchArtists(terms) }
    loading = false
  }

  Column(Modifier.fillMaxSize().background(Color.Black).padding(30.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    Text("¿Qué te gusta escuchar?", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    Text("Elige de 1 a 10 artistas. Sus canciones aparecerán en tu inicio sin vincular YouTube Music.", color = Color.LightGray)
    WiwyField("Buscar artista", query, { query = it })
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = WiwyOrange)
    LazyVerticalGrid(
      columns = GridCells.Adaptive(150.dp),
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // Keying by browseId keeps each tile's identity when the results list is replaced.
      items(results, key = { it.browseId }) { artist ->
        val chosen = selected.any { it.browseId == artist.browseId }
        Column(
          Modifier.width(150.dp).clip(RoundedCornerShape(8.dp)).background(if (chosen) Color(0xFF2A1600) else Color(0xFF171717))
            .border(if (chosen) 2.dp else 1.dp, if (chosen) WiwyOrange else Color(0xFF333333), RoundedCornerShape(8.dp))
            .clickable {
              // A chosen artist is removed on tap; otherwise it is added only while fewer than 10
              // are selected, so taps past the cap change nothing.
              selected = if (chosen) selected - artist else if (selected.size < 10) selected + artist else selected
            }
            .padding(10.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          WiwyArtworkImage(
            artist.imageUrl,
            Modifier.size(130.dp).clip(CircleShape),
          )
          Text(artist.name, color = Color.White, maxLines = 2, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
        }
      }
    }
    error?.let { Text(it, color = WiwyOrange) }
    // Enabled only with at least one artist and no search or save running, which also blocks a
    // second save while one is in flight.
    WiwyAction(
      "Continuar (${selected.size}/10)",
      {
        scope.launch {
          loading = true; error = null
          // On success this leaves error null; a failure's message becomes the visible error, and
          // a failure without a message shows nothing.
          error = runCatching { saveArtistSelection(selected) }.exceptionOrNull()?.message
          loading = false
        }
      },
      selected.isNotEmpty() && !loading,
    )
  }
}
