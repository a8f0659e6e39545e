/*
 * Serializable data classes describe a party: its tracks, playback state, members, a full snapshot
 * and a lighter preview. A function turns server error replies into Spanish messages for the user.
 * Most fields have constructor defaults, so kotlinx.serialization can decode payloads that leave
 * them out. Each class is plain data with no behavior of its own.
 */
package com.music.valdetec.data.listentogether

import kotlinx.serialization.Serializable

const val DEFAULT_PARTY_SERVER_URL = "https://party-server.example"

/**
 * A recognized error code always wins over the HTTP status. The status is checked only when code
 * is null or unknown. For example, "party_full" with status 500 gives the full-party message,
 * while a null code with 503 gives the server-problem message. A null statusCode matches no branch
 * and falls through to the generic message.
 */
fun localizedPartyErrorMessage(code: String?, statusCode: Int? = null): String = when (code) {
    "bad_token", "unauthorized" -> "No se pudo validar tu acceso a la fiesta. Vuelve a unirte."
    "rate_limited" -> "Enviaste demasiadas solicitudes. Espera un momento e inténtalo de nuevo."
    "party_full" -> "La fiesta está llena."
    "server_full" -> "El servidor de la fiesta está ocupado. Inténtalo de nuevo en unos minutos."
    "invalid_capacity" -> "El tamaño de la fiesta debe estar entre 2 y 10 personas."
    "party_too_small" -> "La fiesta no puede ser menor que el número de personas que ya están dentro."
    "host_only" -> "Solo el anfitrión puede realizar esa acción."
    "no_such_party" -> "No hay ninguna fiesta con ese código."
    "origin_not_allowed" -> "Esta solicitud no está permitida desde el navegador."
    "invalid_open", "invalid_id", "invalid_platform" -> "Los datos de la solicitud no son válidos."
    "invalid_json", "validation_error" -> "Los datos enviados no son válidos. Revísalos e inténtalo de nuevo."
    "request_too_large" -> "La solicitud es demasiado grande."
    "create_rate_limited" -> "Puedes crear hasta dos fiestas por minuto. Inténtalo de nuevo pronto."
    "code_exhausted" -> "No se pudo generar un código para la fiesta. Inténtalo de nuevo."
    else -> when {
        // This asks the user to sign in again, while the bad_token and unauthorized codes ask them
        // to rejoin the party.
        statusCode == 401 -> "No se pudo validar tu acceso a la fiesta. Vuelve a iniciar sesión."
        statusCode == 403 -> "No tienes permiso para realizar esa acción."
        statusCode == 404 -> "No se encontró la fiesta solicitada."
        statusCode == 409 -> "La fiesta cambió y no se pudo completar la acción."
        statusCode == 422 -> "La solicitud no es válida. Revisa los datos e inténtalo de nuevo."
        // This is the same text as the rate_limited code, so an unknown code with status 429 reads
        // the same to the user.
        statusCode == 429 -> "Enviaste demasiadas solicitudes. Espera un momento e inténtalo de nuevo."
        // Any 5xx status lands here, for example 502 or 503.
        statusCode in 500..599 -> "El servidor de la fiesta tuvo un problema. Inténtalo de nuevo."
        else -> "El servidor de la fiesta no pudo completar la solicitud."
    }
}

/** One song of a party's queue. */
@Serializable
data class PartyTrack(
    val videoId: String,
    val title: String = "",
    val artist: String = "",
    val thumbnailUrl: String? = null,
)

/**
 * What the party plays: [positionMs] was the position at server time [atServerMs]. The queue index
 * belongs to the queue of sequence [queueSeq]. [autoplaySupplier] is the member id that adds autoplay songs.
 */
@Serializable
data class PartyPlayback(
    val videoId: String? = null,
    val playing: Boolean = false,
    val positionMs: Long = 0,
    val atServerMs: Long = 0,
    val queueSeq: Long = 0,
    val queueIndex: Int = -1,
    val autoplayEnabled: Boolean = false,
    val autoplaySupplier: String? = null,
)

/**
 * Only memberId is required. A payload without isHost decodes as a non-host member.
 */
@Serializable
data class PartyMember(
    val memberId: String,
    val displayName: String = "",
    val avatarUrl: String? = null,
    val isHost: Boolean = false,
)

/**
 * A payload carrying only code decodes to a party with no members, an empty queue, default
 * playback and maxMembers 0.
 */
@Serializable
data class PartySnapshot(
    val code: String,
    val maxMembers: Int = 0,
    val members: List<PartyMember> = emptyList(),
    val queue: PartyQueue = PartyQueue(),
    val playback: PartyPlayback = PartyPlayback(),
)

/**
 * Its members use PartyPreviewMember rather than PartyMember. maxMembers is 0 when the field is
 * absent.
 */
@Serializable
data class PartyPreview(
    val code: String,
    val members: List<PartyPreviewMember> = emptyList(),
    val maxMembers: Int = 0,
)
