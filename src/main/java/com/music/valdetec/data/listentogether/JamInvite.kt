/*
 * Converts between invite links and six-character join codes: url builds a link, and parse
 * reverses it, returning null for anything else.
 */
package com.music.valdetec.data.listentogether

object JamInvite {
    const val ORIGIN = "https://valdetec.example"
    const val CODE_LENGTH = 6

    fun parse(value: String?): String? {
        val input = value?.trim() ?: return null
        val prefix = "$ORIGIN/invite/"
        if (!input.startsWith(prefix, ignoreCase = true)) return null
        val code = input.substring(prefix.length)
            .substringBefore('?')
            .substringBefore('#')

        // A link ending /invite/ab12cd?x=1 yields AB12CD; a hyphenated code gives null.
        return if (code.length == CODE_LENGTH && code.all { it.isLetterOrDigit() }) {
            code.uppercase()
        } else {
            null
        }
    }

    fun url(code: String): String = "$ORIGIN/invite/${code.uppercase()}"
}
