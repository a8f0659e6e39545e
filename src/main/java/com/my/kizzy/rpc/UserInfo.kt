/*
 * Serializable user record whose avatar field alone may be null.
 */
package com.my.kizzy.rpc

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val id: String,
    val username: String,
    val name: String,
    val avatar: String?
)
