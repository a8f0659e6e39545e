package com.music.bitchord.desktop

import com.music.bitchord.data.innertube.Innertube

/** The YouTube Music sign-in of this desktop: the cookie the InnerTube client sends. */
object DesktopYouTubeAuth {
    fun isSignedIn(): Boolean = Innertube.cookie != null

    /** Takes [cookie] as the signed-in YouTube session; null signs out. */
    fun adopt(cookie: String?) { Innertube.cookie = cookie }
}
