/*
 * Comparator that orders files newest first by last-modified time.
 */
package com.music.valdetec.data.lyrics

import java.io.File

internal val byLastModifiedDescending = compareByDescending<File> { it.lastModified() }
