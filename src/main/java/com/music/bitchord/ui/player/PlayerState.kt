package com.music.bitchord.ui.player

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.LocalPlatformContext
import com.music.bitchord.data.canvas.CanvasArtwork
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.artworkAt
import com.music.valdetec.playback.PlaybackPosition
import com.music.valdetec.ui.player.PlayerPlatform
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlin.math.abs

/**
 * Helpers Composable do estado local do Player. Cada um devolve um holder
 * lembrado; os parâmetros continuam a vir de quem chama.
 */

/**
 * Canvas animado da faixa atual. Lembrado por título/artista; a busca
 * recomeça quando mudam `videoId`, álbum, a permissão ou a prioridade do canvas.
 * Volta `null` quando o canvas está desligado ou não é permitido em rede limitada.
 */
@Composable
internal fun rememberCanvasArtwork(song: Song): CanvasArtwork? {
    val ps = playerSettings
    val animatedCanvas by ps.animatedCanvas.collectAsStateWithLifecycle()
    val canvasOverCellular by ps.canvasOverCellular.collectAsStateWithLifecycle()
    val prioritizeSpotifyCanvas by ps.prioritizeSpotifyCanvas.collectAsStateWithLifecycle()
    val meteredConnection by ps.meteredConnection.collectAsStateWithLifecycle()
    // A null metered state counts as unmetered, so canvas is allowed until the connection is known
    // to be metered.
    val canvasAllowedNow = animatedCanvas && (meteredConnection != true || canvasOverCellular)
    var canvas by remember(song.title, song.artist) { mutableStateOf<CanvasArtwork?>(null) }
    LaunchedEffect(song.videoId, song.albumName, canvasAllowedNow, prioritizeSpotifyCanvas) {
        if (!canvasAllowedNow) {
            canvas = null
            return@LaunchedEffect
        }
        // Base do cache (ou o canvas anterior, se ainda casa com a faixa) antes da busca.
        canvas = PlayerPlatform.host.cachedCanvas(song)
            ?: canvas?.takeIf { it.matches(song.title, song.artist, song.albumName) }
        // Sem canvas nem álbum: espera um pouco antes de buscar.
        if (canvas == null && song.albumName == null) delay(700)
        // A null result from the fetch keeps the cached or previous canvas instead of clearing it.
        canvas = PlayerPlatform.host.canvasFor(song) ?: canvas
    }
    return canvas
}

/**
 * Estado de artwork do Player na resolução de 1200px via [artworkAt].
 * O estado é lembrado pela URL: troca de faixa cria um holder novo.
 */
@Composable
internal fun rememberPlayerArtwork(remoteArt: String?): PlayerArtwork {
    val context = LocalPlatformContext.current
    val largeArtUrl = remoteArt?.artworkAt(1200)
    val artwork = remember(largeArtUrl) { PlayerArtwork(largeArtUrl, context) }
    // Auto-retry por URL (até 3 tentativas) quando o carregamento falha.
    val artworkFailed = artwork.failed
    LaunchedEffect(largeArtUrl, artworkFailed) {
        // The retry count is checked here, so after 3 attempts a failed artwork stays failed until
        // the URL changes.
        if (largeArtUrl == null || !artwork.failed || artwork.attempt >= 3) return@LaunchedEffect
        delay(1500)
        artwork.retry()
    }
    return artwork
}

/**
 * Estado do scrub com seek otimista: o valor pendente fica até a posição
 * chegar a menos de 1500ms do alvo, com teto de 4s.
 */
@Composable
internal fun rememberPlayerScrub(trackId: String, position: PlaybackPosition, durationMs: Long): PlayerScrub {
    val scrub = remember { PlayerScrub() }
    LaunchedEffect(durationMs, scrub.pendingSeek) {
        val target = scrub.pendingSeek ?: return@LaunchedEffect
        // Without a duration the target can't be placed, so only the 4s timeout clears it.
        if (durationMs <= 0L) return@LaunchedEffect
        snapshotFlow { position.positionMs }.first {
            // The pending value is scaled by the duration, e.g. 0.5 of 200000ms targets 100000ms,
            // which clears once the position is within 1500ms of it.
            abs(it - (target * durationMs).toLong()) < 1500L
        }
        scrub.pendingSeek = null
    }
    // Keyed on the pending value, so each new seek restarts the 4s cap.
    LaunchedEffect(scrub.pendingSeek) {
        if (scrub.pendingSeek == null) return@LaunchedEffect
        delay(4000)
        scrub.pendingSeek = null
    }
    // Troca de faixa descarta o seek pendente.
    LaunchedEffect(trackId) { scrub.pendingSeek = null }
    return scrub
}

/**
 * Estado local do slider de volume. Enquanto não se está arrastando, o nível
 * acompanha o volume do SISTEMA com um tween curto.
 */
@Composable
internal fun rememberPlayerVolume(): PlayerVolume {
    val system = PlayerPlatform.host.volume
    val scope = rememberCoroutineScope()
    // A new system volume source creates a new holder with a fresh level.
    val volume = remember(system) { PlayerVolume(system, scope) }
    val systemLevel by system.level.collectAsStateWithLifecycle()
    LaunchedEffect(systemLevel) {
        // A system change during a drag is skipped and is not replayed when the drag ends; the
        // slider only follows the next system change.
        if (!volume.dragging) {
            volume.level.animateTo(systemLevel, tween(220, easing = FastOutSlowInEasing))
        }
    }
    return volume
}
