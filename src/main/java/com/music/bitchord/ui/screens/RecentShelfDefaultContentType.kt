package com.music.bitchord.ui.screens

/** Default content type: every item yields null. */
private object RecentShelfDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
