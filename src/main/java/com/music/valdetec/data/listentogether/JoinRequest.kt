/*
 * Serializable join payload identifying user and device; avatar, member limit and autoplay default
 * to null.
 */
package com.music.valdetec.data.listentogether

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequest(
    val userId: String,
    val deviceId: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val maxMembers: Int? = null,
    val autoplayEnabled: Boolean? = null,
)
