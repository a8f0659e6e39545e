/*
 * Builds the Compose screens that gate the desktop music app behind a WiwyMusic account: a loading
 * spinner, login, a trial welcome, artist preferences, and the Premium panel, in that order.
 * WiwyMusicRoot reads the shared WiwyAccount flows and shows the first screen whose condition is
 * unmet, and it shows the app itself only when every condition passes. Each screen keeps its busy,
 * message and error flags in remembered MutableState objects and passes them to suspend helpers
 * launched in a composition scope, so those helpers can update the UI. The artist picker shares
 * one selection state between the grid, each tile and the save button. The account and settings
 * actions talk to the root only by changing WiwyAccount fields such as showAccount and
 * updateRequest.
 */
package com.music.valdetec.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.music.bitchord.desktop.ValdeTecDesktopApp
import com.music.bitchord.desktop.WiwyAccount
import com.music.bitchord.desktop.fetchArtists
import com.music.bitchord.desktop.redeemAccess
import com.music.bitchord.desktop.verifyAccess
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource
import valdetec.desktopapp.generated.resources.Res
import valdetec.desktopapp.generated.resources.wiwymusic_logo

/**
 * Campo de texto de contorno con acento naranja; oculta el texto si [password].
 */
@Composable
internal fun WiwyField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    password: Boolean = false,
) {
    // Only the focused border, cursor, label and both text colors are set to orange, so the
    // unfocused border and label keep the theme defaults; singleLine keeps Enter from adding a
    // line break.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = WiwyOrange,
            unfocusedTextColor = WiwyOrange,
            focusedBorderColor = WiwyOrange,
            cursorColor = WiwyOrange,
            focusedLabelColor = WiwyOrange,
        ),
    )
}

/**
 * Raíz de la app: inicializa la cuenta, re-verifica el acceso periódicamente y
 * conmuta entre la puerta de login (sin sesión) y la app (con sesión).
 */
@Composable
fun WiwyMusicRoot(onExit: () -> Unit) {
    // Each collectAsState recomposes the root when its WiwyAccount flow emits, and the if/else
    // chain below depends on the latest values of all six.
    val ready by WiwyAccount.ready.collectAsState()
    val session by WiwyAccount.session.collectAsState()
    val premium by WiwyAccount.premium.collectAsState()
    val artists by WiwyAccount.artists.collectAsState()
    val artistsReady by WiwyAccount.artistsReady.collectAsState()
    val trialWelcome by WiwyAccount.trialWelcome.collectAsState()
    var initialError by remember { mutableStateOf<String?>(null) }

    // Runs once per composition of the root. A failed initialize only stores a message, which is
    // shown on the login screen; it does not retry.
    LaunchedEffect(Unit) {
        runCatching { WiwyAccount.initialize() }
            .onFailure {
                initialError = "No se pudo verificar el acceso. Revisa tu conexión."
            }
    }
    // Reports this desktop as active while the window is visible and a user is signed in.
    LaunchedEffect(Unit) {
        reportDesktopActivity(WiwyAccount.session, DesktopWindowVisibility.visible, report = WiwyAccount::reportPresence)
    }

    // Re-check del acceso cada 60 s mientras haya sesión. El bucle se reinicia con
    // `userId`, con `ready` y con `refreshRequest`, y `delay` lo deja cancelable.
    val userId = session?.userId
    val refreshRequest = WiwyAccount.refreshRequest
    // Restarting on any of the three keys cancels the running loop at its delay, so a new user, a
    // late ready signal or a refresh request gets an immediate check instead of waiting up to 60
    // s.
    LaunchedEffect(userId, ready, refreshRequest) {
        // Before initialization there is no state to refresh, so the effect stops and waits for
        // ready to change.
        if (!ready) return@LaunchedEffect
        // The delegated session is read again on every pass, so signing out ends the loop after
        // the current wait.
        while (session != null) {
            // Cleared before each attempt, so an old error stays on screen only until the next
            // check starts.
            WiwyAccount.accessError.value = null
            try {
                // A failed check turns premium off, which sends a signed-in user to the required
                // account panel on the next recomposition.
                WiwyAccount.refresh()
            } catch (cancelled: CancellationException) {
                // Rethrown so that leaving the composition or restarting the effect cancels the
                // coroutine instead of being treated as an access failure.
                throw cancelled
            } catch (failure: Exception) {
                WiwyAccount.premium.value = false
                WiwyAccount.accessError.value =
                    failure.message ?: "No se pudo verificar tu acceso. Reintenta."
            }
            delay(60_000)
        }
    }

    // The dark scheme uses the orange accent as the primary color, so Material components without
    // explicit colors, such as the progress indicators, also follow it.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = WiwyOrange,
            background = Color.Black,
            surface = Color(0xFF191919),
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
            contentColor = Color.White,
        ) {
            // Each gate must pass before the next is checked. Artist picks are tested for
            // emptiness only after artistsReady, so a list that is still loading never opens artist
            // setup. Premium is checked only once picks exist.
            if(!ready) Box(Modifier.fillMaxSize().background(Color.Black),contentAlignment=Alignment.Center){ CircularProgressIndicator(color=WiwyOrange) }
            else if(session==null) WiwyLoginScreen(initialError)
            else if(trialWelcome!=null) WiwyTrialWelcome(trialWelcome!!)
            else if(!artistsReady) WiwyPreferencesLoading()
            else if(artists.isEmpty()) WiwyArtistSetup()
            else if(!premium) WiwyAccountPanel(required=true)
            else {
                // Restart the app content whenever the signed-in user changes.
                key(session!!.userId){
                    // ValdeTecDesktopApp and the account dialog are inside key(), so both lose
                    // their remembered state when the user id changes.
                    ValdeTecDesktopApp(onExit)
                    // usePlatformDefaultWidth=false lets the panel's full-window black backdrop
                    // cover the window; dismissing only clears showAccount.
                    if(WiwyAccount.showAccount) Dialog(onDismissRequest={ WiwyAccount.showAccount=false },properties=DialogProperties(usePlatformDefaultWidth=false)){
                        WiwyAccountPanel(required=false)
                    }
                }
            }
        }
    }
}

@Composable
private fun WiwyTrialWelcome(expiresAt: String) {
    // The scope is tied to this screen, so a pending acknowledgement is cancelled if the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Falls back to the raw value when it is not a parseable instant
    val expiryLabel = remember(expiresAt) {
        runCatching {
            DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale.forLanguageTag("es-MX"))
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(expiresAt))
        }.getOrDefault(expiresAt)
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(30.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painterResource(Res.drawable.wiwymusic_logo),
                contentDescription = "WiwyMusic",
                modifier = Modifier.size(120.dp),
            )
            Text("¡Bienvenido a WiwyMusic!", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Tienes 30 días de Premium", color = WiwyOrange, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                "Disfruta de todas las funciones con tu cuenta en tus dispositivos. " +
                    "Tu periodo de bienvenida vence el $expiryLabel.",
            )
            Text(
                "Después podrás renovar con un código Premium o solicitar la renovación al administrador.",
                color = Color.LightGray,
            )
            error?.let { Text(it, color = WiwyOrange) }
            // The busy check inside onClick also guards the short time before recomposition
            // disables the button. The two states are passed as objects so the launched helper can
            // write the error and busy flags.
            WiwyAction(
                label = if (busy) "Espera…" else "Comenzar",
                onClick = {
                    if (busy) return@WiwyAction
                    busy = true
                    errorState.value = null
                    scope.launch { acknowledgeTrialWelcome(errorState, busyState) }
                },
                enabled = !busy,
            )
        }
    }
}

/**
 * With required=true this is a gate: there is no close button and it offers logout. With
 * required=false it runs inside the dialog, and its close button clears showAccount.
 */
@Composable
fun WiwyAccountPanel(required: Boolean) {
    val scope = rememberCoroutineScope()
    val session by WiwyAccount.session.collectAsState()
    val premium by WiwyAccount.premium.collectAsState()
    val expiry by WiwyAccount.expiry.collectAsState()
    // The states are kept as objects, not only as delegates, so the redeem and verify helpers can
    // write the code, message and busy flags.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Full-window black backdrop with the panel centered on it.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
    Column(
        modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(28.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Close button, only when the panel isn't required.
        if (!required) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                IconButton(onClick = { WiwyAccount.showAccount = false }) {
                    Icon(Icons.Default.Close, contentDescription = "Cerrar")
                }
            }
        }

        Image(painterResource(Res.drawable.wiwymusic_logo), contentDescription = "WiwyMusic",
            modifier = Modifier.size(110.dp))
        Text("Mi cuenta WiwyMusic", fontSize = 27.sp, fontWeight = FontWeight.Bold)

        Text(session?.email ?: "", color = Color.Gray)
        Text(
            if (premium) "Premium activo" else "Activa WiwyMusic Premium",
            color = WiwyOrange, fontSize = 22.sp, fontWeight = FontWeight.Bold
        )
        if (premium) {
            // Days are rounded up from the seconds left: 90 000 s gives ceil(1.04) = 2 días
            // restantes, and a past expiry is clamped to 0. A value that Instant.parse rejects is
            // shown as Vigencia plus the raw text, and a null expiry means lifetime access.
            val days = expiry?.let {
                runCatching {
                    val secs = java.time.Instant.parse(it).epochSecond -
                        java.time.Instant.now().epochSecond
                    val d = kotlin.math.ceil(maxOf(secs, 0) / 86400.0).toInt()
                    "$d días restantes"
                }.getOrDefault("Vigencia: $it")
            } ?: "Acceso de por vida"
            Text(days, color = Color.LightGray)
        } else {
            Text("Necesitas acceso Premium para entrar a la música.", color = Color.Gray)
        }
        WiwyField("Código Premium", code, { code = it })
        WiwyAction(
            if (busy) "Verificando…" else "Canjear código",
            {
                // busy is set before the launch, so the button is already disabled when the
                // coroutine starts.
                busy = true
                // Each result replaces the previous message.
                scope.launch { redeemAccess(codeState, messageState, busyState) }
            },
            enabled = !busy && code.isNotBlank()
        )
        // Shares busy with redeem, so only one request of either kind can be started from this
        // panel.
        OutlinedButton(
            onClick = {
                busy = true
                scope.launch { verifyAccess(messageState, busyState) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            border = BorderStroke(1.dp, WiwyOrange)
        ) { Text("Actualizar estado") }
        message?.let { Text(it, color = WiwyOrange) }
        // Logout is shown only in the gate; from the dialog, logout is offered on the settings
        // screen.
        if (required) {
            WiwyAction(
                "Cerrar sesión",
                { scope.launch { WiwyAccount.logout() } },
                enabled = !busy
            )
        }
    }
    }
}

/**
 * The selection lives here as a state object and is shared with every tile, so tiles toggle it
 * directly and the Continue button reads its size.
 */
@Composable
private fun WiwyArtistSetup() {
  val scope = rememberCoroutineScope()
  var query by remember { mutableStateOf("") }
  val resultsState = remember { mutableStateOf(emptyList<WiwyArtist>()) }
  var results by resultsState
  val selectedState = remember { mutableStateOf(emptyList<WiwyArtist>()) }
  val selected by selectedState
  var loading by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  // Debounce typing; short queries fall back to a fixed list of suggested artists.
  LaunchedEffect(query) {
    delay(350)
    loading = true
    // A trimmed query under 2 characters, including an empty one, searches the six fixed names
    // instead, so the grid is never empty at start.
    val terms = if (query.trim().length >= 2) listOf(query.trim()) else listOf("Luis Miguel", "Shakira", "Bad Bunny", "Juan Gabriel", "Karol G", "Maná")
    // The artist fetch runs on the IO dispatcher, and its result replaces the whole results list.
    results = withContext(Dispatchers.IO) { fetchArtists(terms) }
    loading = false
  }

  Column(Modifier.fillMaxSize().background(Color.Black).padding(30.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    Text("¿Qué te gusta escuchar?", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    Text("Elige de 1 a 10 artistas. Sus canciones aparecerán en tu inicio sin vincular YouTube Music.", color = Color.LightGray)
    WiwyField("Buscar artista", query, { query = it })
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = WiwyOrange)
    // weight(1f) lets the grid take the space left between the header and the button, and
    // Adaptive(150.dp) fits as many 150 dp columns as the width allows.
    LazyVerticalGrid(
      columns = GridCells.Adaptive(150.dp),
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      artistGrid(selectedState, resultsState)
    }
    error?.let { Text(it, color = WiwyOrange) }
    WiwyAction(
      "Continuar (${selected.size}/10)",
      {
        scope.launch {
          loading = true; error = null
          // A successful save leaves error null. A failure shows the exception message, or nothing
          // if the exception has no message.
          error = runCatching { WiwyAccount.saveArtists(selected) }.exceptionOrNull()?.message
          loading = false
        }
      },
      selected.isNotEmpty() && !loading,
    )
  }
}

@Composable
private fun WiwyArtistItem(artist: WiwyArtist, selected: MutableState<List<WiwyArtist>>) {
  // Matched by artist_id, not by object equality, so a selected artist stays highlighted when a
  // new search returns another copy of it.
  val chosen = artistSelected(selected).any { it.artist_id == artist.artist_id }
  Column(
    Modifier.width(150.dp).clip(RoundedCornerShape(8.dp)).background(if (chosen) Color(0xFF2A1600) else Color(0xFF171717))
      .border(if (chosen) 2.dp else 1.dp, if (chosen) WiwyOrange else Color(0xFF333333), RoundedCornerShape(8.dp))
      .clickable {
        val picked = artistSelected(selected)
        // Toggle with a cap: a chosen tile is removed, and an unchosen one is added only while
        // fewer than 10 are picked. With 10 selected, clicking an eleventh leaves the list
        // unchanged.
        setArtistSelected(selected, if (chosen) picked - artist else if (picked.size < 10) picked + artist else picked)
      }
      .padding(10.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    WiwyArtworkImage(
      artist.thumbnail_url,
      Modifier.size(130.dp).clip(CircleShape),
    )
    Text(artist.name, color = Color.White, maxLines = 2, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
  }
}

@Composable
fun WiwySettingsAccount() {
    // Only sets the flag; the root opens the account dialog when it sees showAccount set.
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
    WiwyAction("Cerrar sesión", onClick = { scope.launch { logoutForSettings() } })
}

/**
 * Barra de progreso animada con un reflejo que recorre la barra.
 */
@Composable
fun WiwyProgress(fraction: Float?) {
    val infinite = rememberInfiniteTransition(label = "descarga")
    // Moves from -1 to 2 over 1300 ms and then starts again from -1. The draw code maps this range
    // to the band position and the highlight offset.
    val shine = infinite.animateFloat(
        initialValue = -1f, targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing)),
        label = "reflejo"
    )
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
    ) {
        wiwyProgressDraw(fraction, shine, this)
    }
}

/**
 * Used as the lazy grid key, so each artist_id may appear only once in the list passed to items().
 */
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
  items(options, key = { artistKey(it) }) { artist ->
    WiwyArtistItem(artist, selected)
  }
}

private fun artistRows(rows: MutableState<List<WiwyArtist>>) =
  rows.value

private fun artistSelected(selected: MutableState<List<WiwyArtist>>) =
  selected.value

private fun setArtistSelected(selected: MutableState<List<WiwyArtist>>, value: List<WiwyArtist>) {
  selected.value = value
}

private fun wiwyProgressDraw(
  fraction: Float?,
  shine: State<Float>,
  canvas: DrawScope,
) = with(canvas) {
  // Dark track, then the orange band; without a fraction the band sweeps with the shine value.
  drawRect(Color.DarkGray)
  // A null fraction draws an indeterminate band 35 % wide. A given fraction is clamped to 0..1, so
  // 1.4 fills the track and -0.2 draws nothing.
  val active = size.width * (fraction ?: 0.35f).coerceIn(0f, 1f)
  val activeLeft =
    if (fraction != null) 0f else (size.width - active) * ((progressShine(shine) + 1f) / 3f)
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

/**
 * Reads the animated value at draw time, so the Canvas redraws each frame without recomposing
 * WiwyProgress.
 */
private fun progressShine(shine: State<Float>) =
  shine.value

/** Round artist artwork loaded from [url]; an empty circle while it loads or when there is none. */
@Composable
private fun WiwyArtworkImage(url: String?, modifier: Modifier) {
  // The grey background shows through while loading or when the url is null, and Crop fills the
  // clipped circle without distortion.
  AsyncImage(model = url, contentDescription = null, modifier = modifier.background(Color(0xFF333333)), contentScale = ContentScale.Crop)
}
