package com.music.valdetec.desktop

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val WiwyOrange = Color(0xFFFF7A00)

private fun loginCreate(create: MutableState<Boolean>) =
  create.value

private fun setLoginCreate(create: MutableState<Boolean>, value: Boolean) {
  create.value = value
}

private fun loginEmail(email: MutableState<String>) =
  email.value

private fun setLoginEmail(email: MutableState<String>, value: String) {
  email.value = value
}

private fun loginPassword(password: MutableState<String>) =
  password.value

private fun setLoginPassword(password: MutableState<String>, value: String) {
  password.value = value
}

private fun loginBusy(busy: MutableState<Boolean>) =
  busy.value

private fun setLoginBusy(busy: MutableState<Boolean>, value: Boolean) {
  busy.value = value
}

private fun loginMessage(message: MutableState<String>) =
  message.value

private fun setLoginMessage(message: MutableState<String>, value: String) {
  message.value = value
}

/**
 * The input is stored as typed, with no trimming or validation.
 */
private fun onPanelCodeChanged(code: MutableState<String>, value: String) {
  setPanelCode(code, value)
}

private fun submitCodeClick(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  code: MutableState<String>,
  message: MutableState<String>,
) {
  // Busy is set right in the click handler, before the coroutine runs, so the flag is already true
  // on the next frame.
  setPanelBusy(busy, true)
  scope.launch { submitCode(code, message, busy) }
}

private fun resendCodeClick(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  message: MutableState<String>,
) {
  // Busy is set here, before the coroutine is launched.
  setPanelBusy(busy, true)
  scope.launch { resendCode(message, busy) }
}

private fun panelSession(session: State<WiwySession?>) =
  session.value

private fun panelPremium(premium: State<Boolean>) =
  premium.value

private fun panelExpiry(expiry: State<String>) =
  expiry.value

private fun panelCode(code: MutableState<String>) =
  code.value

private fun setPanelCode(code: MutableState<String>, value: String) {
  code.value = value
}

private fun panelMessage(message: MutableState<String>) =
  message.value

private fun setPanelMessage(message: MutableState<String>, value: String) {
  message.value = value
}

private fun panelBusy(busy: MutableState<Boolean>) =
  busy.value

private fun setPanelBusy(busy: MutableState<Boolean>, value: Boolean) {
  busy.value = value
}

/**
 * The query is stored as typed.
 */
private fun onArtistQueryChanged(query: MutableState<String>, value: String) {
  setArtistQuery(query, value)
}

private fun artistKey(artist: WiwyArtist) =
  artist.artist_id

private fun LazyGridScope.artistGrid(
  selected: MutableState<List<WiwyArtist>>,
  rows: MutableState<List<WiwyArtist>>,
) {
  // Selected artists first, then the loaded rows not yet chosen,
  // de-duplicated by artist_id.
  val options = (artistSelected(selected) + artistRows(rows))
    .distinctBy { it.artist_id }
  // Lazy grid keys must be unique, which is why the list is de-duplicated by artist_id first.
  items(options, key = { artistKey(it) }) { artist ->
    WiwyArtistItem(artist, selected)
  }
}

private fun onArtistSaveClick(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  selected: MutableState<List<WiwyArtist>>,
  message: MutableState<String>,
) {
  // Busy is raised before the save coroutine starts.
  setArtistBusy(busy, true)
  scope.launch { saveArtists(selected, message, busy) }
}

private fun artistQuery(query: MutableState<String>) =
  query.value

private fun setArtistQuery(query: MutableState<String>, value: String) {
  query.value = value
}

private fun artistRows(rows: MutableState<List<WiwyArtist>>) =
  rows.value

private fun setArtistRows(rows: MutableState<List<WiwyArtist>>, value: List<WiwyArtist>) {
  rows.value = value
}

private fun artistSelected(selected: MutableState<List<WiwyArtist>>) =
  selected.value

private fun setArtistSelected(selected: MutableState<List<WiwyArtist>>, value: List<WiwyArtist>) {
  selected.value = value
}

private fun artistBusy(busy: MutableState<Boolean>) =
  busy.value

private fun setArtistBusy(busy: MutableState<Boolean>, value: Boolean) {
  busy.value = value
}

private fun artistMessage(message: MutableState<String>) =
  message.value

private fun setArtistMessage(message: MutableState<String>, value: String) {
  message.value = value
}

private fun progressDraw(
  fraction: Float?,
  shine: State<Float>,
  canvas: DrawScope,
) = with(canvas) {
  // Dark track, then the orange band; without a fraction the band sweeps with the shine value.
  drawRect(Color.DarkGray)
  // A null fraction draws a fixed band 35% of the width; any given fraction is clamped to 0..1, so
  // 1.4 fills the whole width and -0.2 draws nothing.
  val active = size.width * (fraction ?: 0.35f).coerceIn(0f, 1f)
  // A known fraction anchors the band at the left edge. Otherwise it slides: at width 100 the band
  // is 35 wide, so with shine 0 it starts at 65 × 1/3 ≈ 21.7.
  val activeLeft =
    if (fraction != null) 0f else (size.width - active) * ((progressShine(shine) + 1f) / 3f)
  // The gradient ends 30% of the full width after its start, whatever the band width, so the light
  // stripe keeps its size as the band grows.
  drawRect(
    brush =
    Brush.horizontalGradient(
      colors = listOf(WiwyOrange, Color(0xFFFFC176), WiwyOrange),
      startX = active * progressShine(shine),
      endX = active * progressShine(shine) + size.width * 0.3f,
    ),
    topLeft = Offset(activeLeft, 0f),
    size = Size(active, size.height),
  )
}

private fun progressShine(shine: State<Float>) =
  shine.value

private fun preferencesError(error: State<String?>) =
  error.value
