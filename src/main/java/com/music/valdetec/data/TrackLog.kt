package com.music.valdetec.data

/** The data layer's log (stderr), tagged and levelled. */
object TrackLog {
    fun d(tag: String, msg: String) = System.err.println("D/$tag: $msg")
    fun w(tag: String, msg: String) = System.err.println("W/$tag: $msg")

    /** The player's own lines (the desktop track log). */
    fun log(msg: String) = d("WiwyMusic", msg)
}

object MonotonicClock {
    fun nowMs(): Long = com.my.kizzy.gateway.elapsedRealtimeMs()
}
