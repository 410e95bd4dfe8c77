/*
 * Res is the root for the resource accessors. Its empty nested objects exist only as receivers for
 * extension properties such as Res.font.ibm_plex_sans_regular. readBytes and getUri both prepend
 * this module's composeResources prefix to a relative path and then delegate to the Compose
 * resources library.
 */
package zenvolor.ui.design.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public object Res {
  public object array

  public object drawable

  public object font

  public object plurals

  public object string

  public suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/zenvolor.ui.design.resources/$path")

  @Throws(URISyntaxException::class)
  public fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/zenvolor.ui.design.resources/$path")
}
