// A small own version of the Discord presence library's image type (no registry here serves the library), written for this project.
package com.my.kizzy.rpc

/** A presence image: one Discord already holds (an attachment path) or one at an outside URL. */
sealed class RpcImage {
    abstract val path: String

    data class DiscordImage(override val path: String) : RpcImage()

    data class ExternalImage(override val path: String) : RpcImage()
}
