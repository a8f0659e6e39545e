/*
 * Converts a string to an RpcImage: null if blank, DiscordImage if it starts with "attachments",
 * otherwise ExternalImage.
 */
package com.my.kizzy.utils

import com.my.kizzy.rpc.RpcImage

fun String.toRpcImage(): RpcImage? {
    return when {
        this.isBlank() -> null
        this.startsWith("attachments") -> RpcImage.DiscordImage(this)
        else -> RpcImage.ExternalImage(this)
    }
}
