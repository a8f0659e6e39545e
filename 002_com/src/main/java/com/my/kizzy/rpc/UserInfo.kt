package com.my.kizzy.rpc

/**
 * avatar may be null; the other three fields are always non-null.
 */
data class UserInfo(
    val id: String,
    val username: String,
    val name: String,
    val avatar: String?
)
