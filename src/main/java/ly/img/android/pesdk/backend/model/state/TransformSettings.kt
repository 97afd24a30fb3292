/*
 * Holds whether the image is flipped horizontally; it starts unflipped.
 */
package ly.img.android.pesdk.backend.model.state

class TransformSettings {
    var isHorizontalFlipped = false
}
