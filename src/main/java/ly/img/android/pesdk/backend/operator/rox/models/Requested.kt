package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** One draw request: [transformation] maps the image into the painted [region]. */
class Requested(val transformation: Transformation, val region: MultiRect, val isPreviewMode: Boolean)
