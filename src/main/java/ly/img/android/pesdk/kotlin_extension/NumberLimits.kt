/*
 * One-sided limits: 7.butMax(5) is 5, and 3L.butMin(5L) is 5.
 */
package ly.img.android.pesdk.kotlin_extension

fun Int.butMax(max: Int): Int = if (this > max) max else this

fun Long.butMin(min: Long): Long = if (this < min) min else this
