/*
 * Floor division and modulus that round toward negative infinity: floorDiv(-7, 2) is -4 and
 * floorMod(-7, 2) is 1.
 */
package codes.tashif.paisa.platform

object Math {
    fun floorDiv(a: Int, b: Int): Int = kotlin.math.floor(a.toDouble() / b).toInt()
    fun floorMod(a: Int, b: Int): Int = a - floorDiv(a, b) * b
    fun floorDiv(a: Long, b: Long): Long = kotlin.math.floor(a.toDouble() / b).toLong()
    fun floorMod(a: Long, b: Long): Long = a - floorDiv(a, b) * b
}
