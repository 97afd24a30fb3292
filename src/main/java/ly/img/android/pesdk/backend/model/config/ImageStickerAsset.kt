/*
 * Pairs a sticker with the image source it is drawn from.
 */
package ly.img.android.pesdk.backend.model.config

class ImageStickerAsset(val stickerSource: ImageSource)
