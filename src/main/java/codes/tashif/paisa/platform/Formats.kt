package codes.tashif.paisa.platform

import kotlin.math.PI

/** Converts an angle in radians to degrees. */
fun radiansToDegrees(radians: Double): Double = radians * 180.0 / PI
