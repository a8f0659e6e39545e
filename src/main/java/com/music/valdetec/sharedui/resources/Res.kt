@file:OptIn(InternalResourceApi::class)

package com.music.valdetec.sharedui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * These nested objects stay empty; the resource accessors are extension properties declared on
 * them.
 */
public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * Reads bytes from a file in the resources directory. The path should be relative to the
   * `composeResources` directory, e.g. for a file located at `composeResources/files/data.txt`,
   * the path is `files/data.txt`.
   * @param path The relative path to the resource file.
   * @return The byte array containing the file contents.
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/com.music.valdetec.sharedui.resources/" + path)

  /**
   * Returns the URI string of a file in the resources directory.
   * @param path The relative path to the resource file.
   * @return The URI string of the resource file.
   */
  public fun getUri(path: String): String =
    getResourceUri("composeResources/com.music.valdetec.sharedui.resources/" + path)
}
