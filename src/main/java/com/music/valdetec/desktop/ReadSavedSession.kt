package com.music.valdetec.desktop

/** A session persisted for this exact user, or null when none exists. */
fun readSavedSession(id: String): ByteArray? = WiwyLocalCredentials.read("wiwy-session:$id")
