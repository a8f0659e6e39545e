package com.music.valdetec.data.listentogether

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Error body returned by the API. */
@Serializable
data class ApiError(
    @SerialName("error") val code: String = "",
    val message: String = "",
)
