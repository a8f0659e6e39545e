package com.music.bitchord.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Decodes ahead of the playhead on its own thread (named [label]), keeping about a second and a
 * half of float samples ready, so a slow read never starves the output.
 */
class DesktopDecodeAhead(
    val decoder: DesktopAudioDecoder,
    val outputFormat: DesktopPcmFormat,
    val durationUs: Long,
    val measuredFormat: DesktopStreamFormat?,
    label: String,
) {
    // Each chunk carries the seek generation it was decoded in; an empty chunk marks the end.
    private class Chunk(val generation: Int, val samples: FloatArray)

    private val chunks = ArrayBlockingQueue<Chunk>(16)
    private val lock = Object()
    @Volatile
    private var generation = 0
    @Volatile
    private var closed = false
    private var pending: FloatArray? = null
    private var pendingAt = 0
    // The end was read; it is reported until the next seek.
    private var atEnd = false

    private val thread = Thread({ decode() }, label).apply { isDaemon = true; start() }

    private fun decode() {
        val bytes = ByteArray(8192 * outputFormat.bytesPerSample)
        while (!closed) {
            val (g, input) = synchronized(lock) {
                if (closed) return
                generation to runCatching { decoder.pcm() }.getOrElse { return }
            }
            val n = runCatching { input.readNBytes(bytes, 0, bytes.size) }.getOrDefault(-1)
            if (g != generation) continue
            val samples = FloatArray(maxOf(n, 0) / 4)
            ByteBuffer.wrap(bytes, 0, samples.size * 4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(samples)
            try {
                // Closing the decoder alone (a dropped upcoming track) also ends this thread.
                while (!chunks.offer(Chunk(g, samples), 100, TimeUnit.MILLISECONDS)) if (closed || decoder.closed) return
                // At the end, wait for a seek (or close) before decoding again.
                if (samples.isEmpty()) synchronized(lock) { while (g == generation && !closed && !decoder.closed) lock.wait(100) }
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /**
     * Copies up to [count] samples into [out]. Returns how many, 0 when none came within a
     * short wait, or -1 at the end of the stream.
     */
    fun read(out: FloatArray, count: Int = out.size): Int {
        if (atEnd) return -1
        var filled = 0
        while (filled < count) {
            val buf = pending ?: run {
                val chunk = (if (filled == 0) chunks.poll(100, TimeUnit.MILLISECONDS) else chunks.poll()) ?: return filled
                if (chunk.generation != generation) return@run null
                if (chunk.samples.isEmpty()) {
                    atEnd = true
                    return if (filled > 0) filled else -1
                }
                pendingAt = 0
                chunk.samples.also { pending = it }
            } ?: continue
            val n = minOf(count - filled, buf.size - pendingAt)
            buf.copyInto(out, filled, pendingAt, pendingAt + n)
            filled += n
            pendingAt += n
            if (pendingAt == buf.size) pending = null
        }
        return filled
    }

    /** Moves the decode to [us]; what was decoded ahead is dropped. */
    fun seek(us: Long) {
        synchronized(lock) {
            generation++
            pending = null
            atEnd = false
            chunks.clear()
            decoder.seek(us)
            lock.notifyAll()
        }
    }

    fun close() {
        closed = true
        decoder.close()
        thread.interrupt()
    }
}
