/*
 * Gives generated resources a single entry point: empty nested objects act as namespaces for
 * extension properties like Res.drawable.logo, and two helpers prefix a relative path before
 * reading or resolving it.
 */
@file:OptIn(InternalResourceApi::class)

package valdetec.desktopapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class)
internal object Res {
  /**
   * Has no members of its own; each serves only as a receiver for extension properties.
   */
  public object drawable
  public object string
  public object array
  public object plurals
  public object font

  /**
   * path is relative, e.g. "drawable/logo.svg". The fixed prefix is prepended, so callers must not
   * include it.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/valdetec.desktopapp.generated.resources/" + path)

  /**
   * Uses the same prefix as readBytes, so pass a relative path such as
   * "font/sf_pro_display_bold.otf".
   */
  public fun getUri(path: String): String =
      getResourceUri("composeResources/valdetec.desktopapp.generated.resources/" + path)
}
