/*
 * Draws an image sticker as an OpenGL layer of the photo editor, and lets the user move, scale and
 * rotate it by touch. The sticker's relative position, size and rotation live in
 * ImageStickerLayerSettings; TransformedVector turns them into image-space or screen-space values,
 * which then become matrices and rects for drawing, hit tests and snapping guides. Touch gestures
 * write new values back into the settings, and the settings' events call render() or refresh()
 * through onStateChangeEvent. The texture comes from a cache: loadBitmapCache picks a pixel count,
 * LoadPictureCacheTask rasterizes the source into the GlCanvasTexture off the main thread, and its
 * completion posts setImageDimensionTask to the main thread. The flags isCacheLoading,
 * cachePixelSize and wantRefresh are shared across those threads, and glSetup must run before any
 * draw or cache load because the GL fields are lateinit.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.opengl.GLES20
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.util.Log

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.roundToLong

import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Also acts as an EventListenerInterface so that it receives the settings' state events while
 * attached to the UI.
 */
@SuppressLint("ViewConstructor")
open class StickerGlLayer(stateHandler: StateHandler,
                          private val settings: ImageStickerLayerSettings
) : GlLayer(stateHandler),
        EventListenerInterface {

    /**
     * A unique ID for [LoadPictureCacheTask]
     */
    private val renderTaskID = "StickerRenderer" + System.identityHashCode(this)

    /**
     * Created only in glSetup; reading any of these three earlier throws
     * UninitializedPropertyAccessException, and loadBitmapCache reads glTexture.
     */
    private lateinit var glLayerRect: GlLayerRect
    private lateinit var glProgramSticker: GlProgramStickerDraw
    private lateinit var glTexture: GlCanvasTexture

    private var uiPaint: Paint

    /**
     * Set by refresh() while a cache load is running, and consumed on the main thread once the
     * load has finished, so a config change during a load triggers exactly one more reload.
     */
    @Volatile
    private var wantRefresh = false

    /**
     * Posted by LoadPictureCacheTask.onPostExecute after each texture generation, so placement and
     * any deferred refresh happen on the main thread.
     */
    private val setImageDimensionTask = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            setImageDimensions()
            if (wantRefresh) {
                wantRefresh = false
                refresh()
            }
        }
    }

    /**
     * Keeps re-posting itself to the main thread until setImageDimensions has marked the initial
     * placement done, which covers the time while imageRect is still empty; loadBitmapCache
     * returns early while a load is already running.
     */
    private val invalidateCache = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            loadBitmapCache()
            if (!isInitialTextureRendered) {
                ThreadUtils.postToMainThread(this)
                render()
            }
        }
    }

    /**
     * Clears all cache bookkeeping: cachePixelSize of -1 forces the next loadBitmapCache to
     * reload, and the cleared flag lets setImageDimensions run again.
     */
    override fun onRebound() {
        super.onRebound()
        isInitialTextureRendered = false
        isCacheLoading = false
        cachePixelSize = -1
        render()
    }

    /**
     * Becomes true only in setImageDimensions, once imageRect has a width.
     */
    private var isInitialTextureRendered = false

    @MainThread
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    // Image dimension

    @AnyThread
    protected fun setImageDimensions() {
        // Runs its body at most once per reset of isInitialTextureRendered, and only after a
        // non-empty imageRect has been set.
        if (imageRect.width() != 0 && !isInitialTextureRendered) {
            isInitialTextureRendered = true

            // A stored position is kept; only a sticker without one is centered in the visible
            // image region.
            if (!settings.hasInitialPosition()) {
                val transformedVector = obtainSpriteVector(imageToScreenUITransformation)

                // Visible region in screen UI coordinates; it is recycled once its center and size
                // have been read.
                val bounds = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtain())
                val centerX = bounds.centerX()
                val centerY = bounds.centerY()
                val width = bounds.width()
                val height = bounds.height()

                // Initial sticker size = 75% of the smallest visible image side
                val destinationSize = Math.min(width, height) * 0.75f
                // Example: a visible region of 800x600 gives a destination size of 600 * 0.75 =
                // 450, centered with rotation 0.
                transformedVector.setDestination(centerX, centerY, destinationSize, 0f)

                bounds.recycle()

                // The screen-space destination is converted back to image-relative source values,
                // which are the form the settings store.
                settings.setPosition(transformedVector.relativeSourcePositionX,
                        transformedVector.relativeSourcePositionY, transformedVector.sourceRotation,
                        transformedVector.relativeSourceRadiusShortSide)

                transformedVector.recycle()

                if (stateHandler.getStateModel(TransformSettings::class.java).isHorizontalFlipped) {
                    settings.flipVertical()
                }
            }
            render()
        }
    }

    /**
     * Called from the cache task's thread; serializeAspect is width divided by height, for example
     * 300x150 gives 2.0.
     */
    private fun setSourceSize(w: Int, h: Int) {
        spriteWidth = w
        spriteHeight = h
        settings.serializeAspect = w.toDouble() / h
        render()
    }

    /**
     * Syncs the bounding box with the current settings in screen UI space; it is called before
     * each edit-mode draw and touch so that handle hit tests use up-to-date geometry.
     */
    private fun updateUIElements() {
        TransformedVector.obtain().let {
            it.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
            it.setRelativeSource(settings.stickerX, settings.stickerY, settings.stickerSize, settings.stickerRotation)
            boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
            boundingBoxUIElement.setPos(it.sourcePositionX, it.sourcePositionY)
            boundingBoxUIElement.setRotation(it.sourceRotation)

            obtainSpriteDestinationRect(imageToScreenUITransformation).apply {
                boundingBoxUIElement.setSize(width(), height())
                recycle()
            }
            it.recycle()
        }
    }

    /**
     * The guides and the bounding box are drawn only while the sticker is in edit mode.
     */
    @MainThread
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)

        if (settings.isInEditMode) {
            // Each object obtained below is linked after the previous one via setAlsoRecyclable
            // and mark.last, so the single mark.recycle() releases the whole chain.
            val mark = RecyclerMark.obtain()

            val spriteRect = obtainSpriteScreenBounds(false).also {
                mark.last.setAlsoRecyclable(it)
                mark.last = it
            }
            obtainSpriteVector(imageToScreenUITransformation).also {
                mark.last.setAlsoRecyclable(it)
                mark.last = it
            }.let { transformedVector ->
                val rotatedSpriteRect = obtainSpriteScreenBounds(true).also {
                    mark.last.setAlsoRecyclable(it)
                    mark.last = it
                }
                // The same snapping inputs that onMotionEvent uses: unrotated and rotated sprite
                // bounds plus the visible area, all in screen UI space.
                val visibleArea = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(mark))

                snappingHelper.drawSnappingGuides(canvas, transformedVector,
                        spriteRect, rotatedSpriteRect, visibleArea)
            }

            mark.recycle()

            updateUIElements()
            boundingBoxUIElement.draw(canvas)
        }
    }

    /**
     * Returns a pooled vector the caller must recycle; a null transformation is used by
     * obtainSpriteMatrix for pure image space.
     */
    protected fun obtainSpriteVector(worldTransformation: Transformation?): TransformedVector {
        return TransformedVector.obtain().apply {
            updateTransformation(worldTransformation, imageRect.width(), imageRect.height())
            setRelativeSource(settings.stickerX, settings.stickerY, settings.stickerSize, settings.stickerRotation)
        }
    }

    @AnyThread
    protected fun obtainSpriteDestinationRect(worldTransformation: Transformation): MultiRect {
        val transformedVector = obtainSpriteVector(worldTransformation)
        val spriteDestinationRect = MultiRect.generateCenteredRect(spriteWidth, spriteHeight,
                transformedVector.sourceRadius, transformedVector.sourceRadius)
        // Shifting the center to (0,0) lets translation, flip and rotation all act around the
        // sticker's center.
        spriteDestinationRect.offset(-spriteDestinationRect.centerX(), -spriteDestinationRect.centerY())
        transformedVector.recycle()
        return spriteDestinationRect
    }

    @AnyThread
    protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val transformedVector = obtainSpriteVector(imageToScreenUITransformation)
        val spriteDestinationRect = MultiRect.generateCenteredRect(spriteWidth, spriteHeight,
                transformedVector.destinationRadius, transformedVector.destinationRadius)

        spriteDestinationRect.offset(-spriteDestinationRect.centerX(), -spriteDestinationRect.centerY())

        // GenerateMatrix
        val transformation = Transformation.obtain().apply {
            postTranslate(transformedVector.destinationPositionX, transformedVector.destinationPositionY)
            if (settings.isHorizontalFlipped) {
                postScale(-1f, 1f, transformedVector.destinationPositionX, transformedVector.destinationPositionY)
            }
            if (withRotation) {
                postRotate(transformedVector.destinationRotation, transformedVector.destinationPositionX, transformedVector.destinationPositionY)
            }
        }

        transformation.mapRect(spriteDestinationRect)
        transformation.recycle()
        transformedVector.recycle()
        return spriteDestinationRect
    }

    @AnyThread
    protected fun obtainSpriteMatrix(): Transformation {
        val transformedVector = obtainSpriteVector(null)
        val matrix = Transformation.obtain().apply {
            postTranslate(transformedVector.sourcePositionX, transformedVector.sourcePositionY)
            if (settings.isHorizontalFlipped) {
                postScale(-1f, 1f, transformedVector.sourcePositionX, transformedVector.sourcePositionY)
            }
            postRotate(transformedVector.sourceRotation, transformedVector.sourcePositionX, transformedVector.sourcePositionY)
        }
        transformedVector.recycle()
        return matrix
    }

    /**
     * Callbacks are registered only while attached, so state events reach onStateChangeEvent only
     * between attach and detach.
     */
    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    /**
     * startPos holds the sticker at the last gesture checkpoint; currentPos is rebuilt from it on
     * each move.
     */
    private var startPos: TransformedVector
    private var currentPos: TransformedVector
    private val snappingHelper: SnappingHelper

    /**
     * True when the gesture began on an edge handle of the bounding box; the stored center then
     * stays pinned for every later move event.
     */
    private var startMotionWithFixedCenterPoint = false
    private var fixedCenterPointX: Float = 0f
    private var fixedCenterPointY: Float = 0f

    /**
     * A checkpoint event stores the start state, a release only resets the snapping, and every
     * other event applies the total transform difference since the checkpoint and writes the
     * result to the settings.
     */
    @MainThread
    fun onMotionEvent(event: TransformedMotionEvent) {
        val mark = RecyclerMark.obtain()

        if (settings.isInEditMode) {
            updateUIElements()

            // World transformation and image size are refreshed on each event, because either may
            // have changed since the gesture began.
            startPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
            currentPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
            val spriteRect = obtainSpriteScreenBounds().also {
                mark.last.setAlsoRecyclable(it)
                mark.last = it
            }
            val visibleArea = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(mark))

            if (event.isCheckpoint) {
                startPos.setRelativeSource(settings.stickerX, settings.stickerY, settings.stickerSize, settings.stickerRotation)

                val distance = event.screenEvent.obtainTransformDifference().also {
                    mark.last.setAlsoRecyclable(it)
                    mark.last = it
                }.distance

                // A drag on an edge handle pins the screen event to the sticker center, so the
                // gesture scales and rotates in place instead of moving the sticker.
                startMotionWithFixedCenterPoint = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0)) is EdgeUIElement
                if (startMotionWithFixedCenterPoint) {
                    fixedCenterPointX = startPos.destinationPositionX
                    fixedCenterPointY = startPos.destinationPositionY
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }

                // The start position is stored in the snap system's coordinates so that later
                // moves can be mapped back out of it with the snapping applied.
                startPos.setDestination(
                        snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, visibleArea, spriteRect),
                        snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, visibleArea, spriteRect),
                        // only init
                        rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, distance)
                )

                snappingHelper.reset()
            } else if (event.isRelease) {
                snappingHelper.reset()
            } else {
                if (startMotionWithFixedCenterPoint) {
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }

                // Each move starts again from startPos and adds the whole difference since the
                // checkpoint, so rounding from earlier events does not build up.
                currentPos.setDestination(startPos.destinationPositionX, startPos.destinationPositionY,
                        startPos.destinationRadius, startPos.destinationRotation)
                val diff = event.screenEvent.obtainTransformDifference().also {
                    mark.last.setAlsoRecyclable(it)
                    mark.last = it
                }
                currentPos.setDestinationPositionOffset(
                        diff.xDiff,
                        diff.yDiff)
                // Rotation adds and scale multiplies; for example a radius of 100 with diff.scale
                // 1.5 becomes 150.
                currentPos.destinationRotation += diff.angleDiff
                currentPos.destinationRadius *= diff.scale
                // The boolean tells the helper whether this is a multi-pointer or edge-handle
                // gesture, the cases where rotation is changing.
                currentPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(currentPos.destinationRotation, diff.distance,
                        event.pointerCount > 1 || startMotionWithFixedCenterPoint)
                currentPos.setDestinationPosition(
                        snappingHelper.mapXFromSnapSystem(currentPos.destinationPositionX, visibleArea, spriteRect),
                        snappingHelper.mapYFromSnapSystem(currentPos.destinationPositionY, visibleArea, spriteRect)
                )
                settings.setPosition(
                        currentPos.relativeSourcePositionX,
                        currentPos.relativeSourcePositionY,
                        currentPos.sourceRotation,
                        currentPos.relativeSourceRadiusShortSide)

                // Reapply the applied snapping offset to the start position
                if (!(snappingHelper.appliedOffsetX == 0f && snappingHelper.appliedOffsetY == 0f)) {
                    // Moving startPos by the snap offset keeps the snapped position as the base
                    // for the next move event.
                    startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
                }
            }
        }

        mark.recycle()

        // Renders after every event, including events outside edit mode.
        render()
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return isInBitmap(event)
    }

    override fun isRelativeToCrop(): Boolean {
        return false
    }

    /**
     * Maps the touch point through the inverted sprite matrix into sprite-local coordinates, where
     * the sprite rect is centered on the origin, and tests it against that rect widened by a
     * margin of 10 * uiDensity.
     */
    protected fun isInBitmap(event: TransformedMotionEvent): Boolean {
        var inverse = obtainSpriteMatrix()
        // obtainInverted returns a new pooled object, so the un-inverted matrix is recycled right
        // away.
        inverse = inverse.obtainInverted().let { inverse.recycle(); it }

        val eventPositions = event.getPosition(0)
        inverse.mapPoints(eventPositions)
        inverse.recycle()

        obtainSpriteDestinationRect(imageToScreenUITransformation).let { bitmapRect ->
            bitmapRect.addMargin((uiDensity * 10))

            val hit = bitmapRect.contains(eventPositions[0], eventPositions[1])

            bitmapRect.recycle()

            return hit
        }
    }

    /**
     * Creates the GL objects and then starts the first cache load; the texture's log message asks
     * for setBehave to be called from the OpenGL context before drawing to it.
     */
    fun glSetup() {
        glLayerRect = GlLayerRect()
        glTexture = GlCanvasTexture(1, 1)
                .apply {
                    setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
                }
        glProgramSticker = GlProgramStickerDraw()
        glProgramSticker.setUseDynamicInput(true)
        invalidateCache.invoke()
    }

    /**
     * Draws the sprite rect through sprite matrix and requested transformation, with the cached
     * texture, the settings' color matrix and an outside-range rect that is taken from the visible
     * image region.
     */
    override fun onDrawLayer(requested: Requested) {
        val paintTransformation = requested.transformation
        val paintRegion = requested.region

        val spriteMatrix = obtainSpriteMatrix()
        // Appending the requested transformation after the image-space sprite matrix maps the
        // sprite into the output's coordinates.
        spriteMatrix.postConcat(paintTransformation)

        val spriteDestinationRect = obtainSpriteDestinationRect(paintTransformation)

        glLayerRect.setShape(spriteDestinationRect, spriteMatrix, paintRegion)
        showState.getVisibleImageRegion(requested.transformation, MultiRect.obtain()).let { cropRect ->
            glLayerRect.setBackgroundTexture(spriteDestinationRect, spriteMatrix, cropRect)

            spriteMatrix.recycle()

            // The crop rect is normalized to the paint region; for example a crop center at x=500
            // in a region 1000 wide gives 0.5.
            val centerX = (cropRect.centerX() / paintRegion.width()).toFloat()
            val centerY = (cropRect.centerY() / paintRegion.height()).toFloat()
            val sizeWidth = (cropRect.width() / paintRegion.width()).toFloat()
            val sizeHeight = (cropRect.height() / paintRegion.height()).toFloat()
            val aspect = paintRegion.aspect.toFloat()

            spriteDestinationRect.recycle()
            cropRect.recycle()

            // Load a texture cache matching the rendered sprite size
            if (!requested.isPreviewMode) {
                obtainSpriteDestinationRect(paintTransformation).let { spriteDestinationSize ->
                    loadBitmapCache((spriteDestinationSize.width() * spriteDestinationSize.height()).roundToLong())
                    spriteDestinationSize.recycle()
                }
            }

            glLayerRect.enable(glProgramSticker)

            glProgramSticker.setUniformImage(glTexture)
            glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
            glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
            glProgramSticker.setUniformOutsideLineAspect(aspect)
            glProgramSticker.setUniformOutsideRangeRect(centerX, centerY, sizeWidth, sizeHeight)

            glLayerRect.draw()
            glLayerRect.disable()

            if (requested.isPreviewMode)
                invalidateCache.invoke()
        }
    }


    /* **************************************************************************************** */
    //region: io thread
    /* **************************************************************************************** */

    private val loadPictureCacheTask = LoadPictureCacheTask()

    /**
     * Runs on a background runnable keyed by renderTaskID; it reads the current sticker config,
     * rasterizes it into glTexture, then hands control back to the main thread.
     */
    protected inner class LoadPictureCacheTask : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {

        private var imageConfig: ImageStickerAsset? = null
        private val paint: Paint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = true
        }

        private val lock = ReentrantLock()

        // The method is both synchronized and under the ReentrantLock, so two runs never generate
        // into the texture at the same time.
        @Synchronized
        override fun run() {
            lock.withLock {
                imageConfig = settings.stickerConfig

                generateTexture()

                onPostExecute()
            }
        }

        // Clears the loading flag before posting setImageDimensionTask, so a deferred refresh can
        // start a new load.
        internal fun onPostExecute() {
            isCacheLoading = false
            ThreadUtils.postToMainThread(setImageDimensionTask)
            render()
        }

        @Synchronized
        internal fun generateTexture() {
            // Uses the size chosen by loadBitmapCache, but never less than CACHE_THRESHOLD.
            val pixelSize = loadCachePixelSize.butMin(CACHE_THRESHOLD)

            imageConfig?.let { config ->

                val bitmapSource = config.stickerSource
                val fullSize = bitmapSource.size.let {
                    intArrayOf(it.width, it.height)
                }

                setSourceSize(fullSize[0], fullSize[1])

                // The limit written here clamps the next loadBitmapCache call, not the current
                // one.
                maxCachePixelSize = if (bitmapSource.isVector) {
                    // Vector sources have no pixel size limit
                    Long.MAX_VALUE
                } else {
                    // Never scale image above source size
                    (fullSize[0] * fullSize[1]).toLong()
                }

                // Width and height are derived from the pixel count and the aspect; for example
                // 40000 pixels at aspect 4.0 gives sqrt(160000)=400 by sqrt(10000)=100. Each side
                // is capped at 2048.
                val aspect = fullSize[0].toDouble() / fullSize[1]
                val bitmapWidth = Math.sqrt(pixelSize * aspect).toInt().butMax(2048)
                val bitmapHeight = Math.sqrt(pixelSize / aspect).toInt().butMax(2048)

                val bitmap: Bitmap? = bitmapSource.getBitmap(bitmapWidth, bitmapHeight, true)

                bitmap?.let { orgBitmap ->

                    glTexture.setSize(bitmapWidth, bitmapHeight)

                    // lockCanvas can return null, and then only a log line is written; the texture
                    // keeps its previous content.
                    glTexture.lockCanvas()?.let { glCanvas ->
                        glCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
                        val scaledDestination = MultiRect.obtain(0, 0, bitmapWidth, bitmapHeight)
                        glCanvas.drawBitmap(orgBitmap, null, scaledDestination, paint)
                        scaledDestination.recycle()

                        // The source bitmap is recycled once it has been drawn, because the
                        // texture now holds its pixels.
                        orgBitmap.recycle()

                        glTexture.unlock()
                    } ?: Log.i("PESDK", "Draw on GlCanvasTexture ignored, because it is not ready. Please setBehave() " +
                            "from openGL context before draw to it")
                }
            }
        }
    }

    /**
     * Pixel count of the last requested cache; -1 means none, which forces the next load.
     */
    private var cachePixelSize = -1L
    /**
     * Size handed to the task; it is written just before each load starts.
     */
    private var loadCachePixelSize = -1L
    /**
     * While true, loadBitmapCache ignores requests; refresh() defers through wantRefresh instead.
     */
    private var isCacheLoading = false
    private var maxCachePixelSize = Long.MAX_VALUE

    @AnyThread
    protected fun loadBitmapCache() {
        // Without a non-empty image rect there is no screen size to measure, so nothing loads.
        if (imageRect.width() > 0 && imageRect.height() > 0) {
            obtainSpriteDestinationRect(imageToScreenUITransformation).let { spriteDestinationSize ->
                loadBitmapCache((spriteDestinationSize.width() * spriteDestinationSize.height()).roundToLong())
                spriteDestinationSize.recycle()
            }
        } else {
            // Do not set isCacheLoading to true
            isCacheLoading = false
        }
    }

    @AnyThread
    protected fun loadBitmapCache(pixelSize: Long) {
        // Only one load runs at a time; requests made during a load are dropped.
        if (isCacheLoading) {
            return
        }
        // For example, a request of 1000 pixels becomes 16384 (CACHE_THRESHOLD); for raster
        // sources it is also capped at the source's pixel count.
        val size = MathUtils.clamp(pixelSize, CACHE_THRESHOLD, maxCachePixelSize)

        // Pixel count of a 2 pixel larger texture, at least CACHE_THRESHOLD
        // Growth in pixel count if the texture gained one pixel on every side. Example: a 100x100
        // texture gives 102*102 - 100*100 = 404, which butMin then raises to CACHE_THRESHOLD
        // (16384).
        val diff = (glTexture.textureWidth + 2L) * (glTexture.textureHeight + 2L) - glTexture.textureWidth * glTexture.textureHeight

        // Reloads when nothing has loaded yet or the size change is large enough; for example a
        // 200x200 texture gives diff 804, raised to 16384, so going from 40000 to 50000 pixels
        // does not reload.
        if (cachePixelSize < 0 || Math.abs(size - cachePixelSize) >= diff.butMin(CACHE_THRESHOLD)) {
            // cachePixelSize is updated when the request is made, not when the load finishes.
            isCacheLoading = true
            loadCachePixelSize = size
            cachePixelSize = loadCachePixelSize
            loadPictureCacheTask.invoke()
        }
    }

    /**
     * The JvmField values are mutable; the snap settings are read only when a layer is built, so
     * changes affect only layers created afterwards.
     */
    companion object {
        @JvmField
        var CACHE_THRESHOLD = (128 * 128).toLong()

        val OUTSIDE_COLOR_RGBA = floatArrayOf(24f / 255f, 24f / 255f, 24f / 255f, 1f)

        /**
         * Range in dp when magnetic snapping will be active
         */
        @JvmField
        var SNAP_RANGE_IN_DP = 10.0f

        /**
         * Defines the visible padding from the crop edges to where the snap lines should be aligned
         */
        @JvmField
        var SNAP_PADDING = 0.05f

        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0.0f, 90.0f, 180.0f, 270.0f, 360.0f)
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0.0f, 45.0f, 90.0f, 135.0f, 180.0f, 225.0f, 270.0f, 315.0f, 360.0f)
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
    }

    /**
     * Runs after the property initializers declared above it; it builds the gesture vectors and
     * the snapping helper from the companion values.
     */
    init {
        startPos = TransformedVector()
        currentPos = TransformedVector()
        snappingHelper = SnappingHelper(SNAP_RANGE_IN_DP, SNAP_PADDING, SORTED_ROTATION_SNAP_POINTS)
    }

    /**
     * Color, position, placement and edit-mode changes only redraw; a config change reloads the
     * texture; a revert does both.
     */
    override fun onStateChangeEvent(type: String) {
        when (type) {
            "ImageStickerLayerSettings.COLOR_FILTER" -> render()

            "ImageStickerLayerSettings.PLACEMENT_INVALID",
            "ImageStickerLayerSettings.POSITION",
            "ImageStickerLayerSettings.EDIT_MODE" -> render()

            "ImageStickerLayerSettings.STATE_REVERTED" -> {
                refresh()
                render()
            }

            "ImageStickerLayerSettings.CONFIG" -> refresh()
        }
    }

    /**
     * While a load is running the refresh is deferred via wantRefresh; otherwise resetting
     * cachePixelSize to -1 makes loadBitmapCache reload whatever the size.
     */
    @MainThread
    protected fun refresh() {
        if (isCacheLoading) {
            wantRefresh = true
        } else {
            cachePixelSize = -1
            isCacheLoading = false
            loadBitmapCache()
        }
    }

    /**
     * Sticker placement and cache loading both wait until this rect has a non-zero size.
     */
    private val imageRect = Rect()
    /**
     * Source pixel size of the sticker, written by the cache task's thread through setSourceSize.
     */
    private var spriteWidth: Int = 0
    private var spriteHeight: Int = 0


    /**
     * The rect is copied, so later changes to the caller's Rect have no effect here.
     */
    fun setImageRect(rect: Rect) {
        imageRect.set(rect)
    }

    private val boundingBoxUIElement = BoundingBoxUIElement()

    /**
     * Runs after imageRect and boundingBoxUIElement have been initialized, because Kotlin runs
     * init blocks and property initializers in source order.
     */
    init {
        isWillDrawUi = true

        uiPaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            alpha = 255
        }

        // The invoke is meant to run setImageDimensions on the main thread; if imageRect is still
        // empty then, it does nothing.
        object : ThreadUtils.MainThreadRunnable() {
            override fun run() {
                setImageDimensions()
            }
        }.invoke()
        render()
    }

    //endregion
}
