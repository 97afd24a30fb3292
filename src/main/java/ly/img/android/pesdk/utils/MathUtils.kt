package ly.img.android.pesdk.utils

/**
 * clamp(15, 0, 10) is 10; clamp(5, 10, 3) is 10.
 */
object MathUtils {
    /** [value] limited to [min]..[max]; where the two cross, [min] wins. */
    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long): Long = Math.max(min, Math.min(value, max))
}
