package ly.img.android.pesdk.kotlin_extension

/** This value, but at most [max]. */
fun Int.butMax(max: Int): Int = if (this > max) max else this

/** This value, but at least [min]. */
fun Long.butMin(min: Long): Long = if (this < min) min else this
