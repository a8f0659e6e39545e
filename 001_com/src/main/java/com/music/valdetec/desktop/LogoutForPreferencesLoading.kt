package com.music.valdetec.desktop

internal suspend fun logoutForPreferencesLoading() {
    // Exceptions from logout reach the caller, since nothing here catches them.
    WiwyAccount.logout()
}
