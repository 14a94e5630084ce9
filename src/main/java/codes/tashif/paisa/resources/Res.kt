/*
 * Entry point for the app's Compose resources: the nested objects serve as receivers for the
 * generated accessors, and the functions turn a relative path into bytes or a URI.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package codes.tashif.paisa.resources

import java.net.URISyntaxException

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable
  public object string
  public object array
  public object plurals
  public object font

  /**
   * For example, "drawable/ic_launcher_legacy.xml" reads the same file that the drawable accessor
   * points to.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/codes.tashif.paisa.resources/" + path)

  @Throws(URISyntaxException::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/codes.tashif.paisa.resources/" + path)

}
