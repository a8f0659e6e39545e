/*
 * Exposes StreamResolver.pickForQuality as a function value matching extractStreamBlock's
 * selector.
 */
package com.music.valdetec.data.innertube

import org.schabi.newpipe.extractor.stream.AudioStream

internal val pickForQualityRef: (List<Pair<Int, AudioStream>>) -> AudioStream? = StreamResolver::pickForQuality
