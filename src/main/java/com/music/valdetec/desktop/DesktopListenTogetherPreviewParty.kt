package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopTrackLog
import com.music.valdetec.data.listentogether.PartyPreview
import com.music.valdetec.desktop.DesktopListenTogether.PartyException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

/**
 * Consulta la vista previa de una fiesta. Si el servidor responde 404 con el
 * código "http_404", devuelve una vista previa vacía con solo el código.
 * Los fallos se registran con el mensaje redactado.
 */
internal suspend fun DesktopListenTogether.previewPartyRequest(code: String): Result<PartyPreview> =
    runCatching {
        // The length check below applies to the cleaned code, not the raw input.
        val cleanCode = cleanCode(code)
        // Checked before any server lookup or request, so a wrong-length code fails without
        // network traffic.
        if (cleanCode.length != 6) {
            throw PartyException("bad_code", "El código de la fiesta debe tener seis letras o números.")
        }
        refuseIfRecentlyKicked(cleanCode)
        val server = resolveIdleServer()
        if (server.isBlank()) {
            throw PartyException("no_server", "Configura primero la dirección del servidor de la fiesta.")
        }
        val response = http.get("$server/api/parties/$cleanCode/preview")
        if (response.status.isSuccess()) {
            response.body<PartyPreview>()
        } else {
            val error = response.toPartyException()
            // Only a 404 whose code is "http_404" becomes an empty preview holding the cleaned
            // code; every other failure, including a 404 with another code, is thrown.
            if (error.statusCode == 404 && error.code == "http_404") {
                PartyPreview(cleanCode)
            } else {
                throw error
            }
        }
    }.onFailure { error ->
        DesktopTrackLog.log(
            "listen together: preview failed: ${redact(error.message)}"
        )
    }
