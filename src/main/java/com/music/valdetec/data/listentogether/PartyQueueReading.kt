package com.music.valdetec.data.listentogether

/**
 * Where the current track sits in the queue list. A queue may contain the same
 * video more than once, so the id alone is ambiguous; the playback's index is
 * trusted when it matches the queue's `seq`, otherwise the queue's own index.
 * If that index doesn't hold the video, the list is scanned, and the tie-break
 * prefers occurrences ahead of the index over occurrences behind it.
 */
fun partyQueueIndexOf(queue: PartyQueue, playback: PartyPlayback, videoId: String?): Int {
    if (videoId == null) return -1
    val items = queue.items
    val index = if (playback.queueSeq == queue.seq) playback.queueIndex else queue.index
    if (index in items.indices && items[index].videoId == videoId) return index
    var best = -1
    var bestDistance = Int.MAX_VALUE
    items.indices.forEach { i ->
        if (items[i].videoId != videoId) return@forEach
        // Ahead costs i - index, behind costs 2*(index - i) + 1, so forward wins ties: with index
        // 5, matches at 7 (2) and 4 (3) pick 7.
        val distance = if (i >= index) i - index else (index - i) * 2 + 1
        if (distance < bestDistance) {
            best = i
            bestDistance = distance
        }
    }
    return best
}

/** Songs queued AFTER the current track, in queue order. */
fun partyUpcomingAfter(queue: PartyQueue, playback: PartyPlayback, videoId: String?): List<PartyTrack> {
    val index = partyQueueIndexOf(queue, playback, videoId)
    // The index is in range, so index + 1 never exceeds size; the last track yields an empty list.
    return if (index < 0) emptyList() else queue.items.subList(index + 1, queue.items.size)
}
