package com.music.valdetec.desktop

import kotlinx.serialization.Serializable

/**
 * Serializable user session holding the access and refresh tokens and their expiry.
 */
@Serializable
data class WiwySession(
  val userId: String,
  val email: String,
  val token: String,
  val refresh: String,
  val expires: Long,
)
