/*
 * Produces a random UUID written as a hex string without dashes.
 */
package codes.tashif.paisa.platform

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
fun randomHexId(): String = Uuid.random().toHexString()
