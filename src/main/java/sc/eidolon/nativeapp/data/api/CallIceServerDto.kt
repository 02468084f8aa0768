/*
 * Holds one ICE server entry, and its defaults let sparse JSON deserialize.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CallIceServerDto(
  val urls: List<String> = emptyList(),
  val username: String? = null,
  val credential: String? = null,
)
