/*
 * Hosts a CameraX preview in a FrameLayout and switches it between a photo binding (Preview plus
 * ImageCapture) and a video binding (Preview plus VideoCapture) that is used while a recording
 * runs. An ImageView stacked above the preview shows the postview bitmap while a capture is being
 * saved. Each bind goes through invalidatePhotoSession, which bumps photoSessionGeneration and
 * latestPhotoRequestId so that pending ready, timeout, postview and warm-up work from an older
 * binding is ignored. Startup waits for the preview to reach STREAMING and for any ZSL warm-up
 * before readyCallback fires. If preview startup times out or throws, it is retried once in
 * COMPATIBLE mode, and that choice is remembered for all later instances.
 */
package uts.sdk.modules.rdCamera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MirrorMode.MIRROR_MODE_ON_FRONT_ONLY
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The context must also be a LifecycleOwner, because every bind passes it to bindToLifecycle. With
 * any other context, each bind attempt throws IllegalStateException.
 */
class CameraView(
    private val context: Context,
) : FrameLayout(context) {
    
    companion object {
        /**
         * Public scale-type codes that setScaleType accepts; any other integer falls back to
         * FIT_CENTER.
         */
        const val SCALE_TYPE_FIT_CENTER: Int = 0
        const val SCALE_TYPE_FIT_START: Int = 1
        const val SCALE_TYPE_FIT_END: Int = 2
        const val SCALE_TYPE_FILL_CENTER: Int = 3
        const val SCALE_TYPE_FILL_START: Int = 4
        const val SCALE_TYPE_FILL_END: Int = 5

        /**
         * If the preview has not reported STREAMING within this time after a startup bind,
         * handlePreviewStartupTimeout either retries in compatible mode or fails the startup.
         */
        private const val PREVIEW_STREAM_TIMEOUT_MS: Long = 2000L
        /**
         * When ZSL capture is enabled, the ready notification and takePhoto both wait until
         * elapsedRealtime has passed bind time plus this value.
         */
        private const val ZSL_WARMUP_MS: Long = 350L

        // Shared across instances: once a device needs the compatible preview mode, keep using it
        private val compatiblePreviewRequired = AtomicBoolean(false)

        /**
         * Applied only when the quality config asks for fastPhotoResolution. It aims for 1920x1080
         * 16:9, first falls back to the closest smaller size and then to a larger one, and prefers
         * capture rate over a higher resolution.
         */
        private val FAST_PHOTO_RESOLUTION_SELECTOR = ResolutionSelector.Builder()
            .setAllowedResolutionMode(ResolutionSelector.PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION)
            .setAspectRatioStrategy(
                AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
            )
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(1920, 1080),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                )
            )
            .build()

        /**
         * Attached to front-camera captures so the saved image is flagged as horizontally
         * reversed, matching the mirrored postview.
         */
        private val FRONT_CAMERA_METADATA = ImageCapture.Metadata().apply {
            isReversedHorizontal = true
        }
    }
    
    private val mainHandler = Handler(Looper.getMainLooper())
    private val mainExecutor = ContextCompat.getMainExecutor(context)
    /**
     * Single worker thread handed to PhotoResultHandler; prepareForUnload shuts it down, which
     * lets queued tasks finish but refuses new ones.
     */
    private val mediaIoExecutor = Executors.newSingleThreadExecutor()
    /**
     * Is null when the context is not a LifecycleOwner, and both bind methods then throw.
     */
    private val lifecycleOwner = context as? LifecycleOwner
    private val fileManager = CameraFileManager(context)
    private val photoResultHandler = PhotoResultHandler(mediaIoExecutor, mainHandler, fileManager)
    private val recordingController = VideoRecordingController(context, mainExecutor, fileManager)
    
    private val previewView: PreviewView
    private val postviewView: ImageView
    @Volatile private var cameraProvider: ProcessCameraProvider? = null
    @Volatile private var camera: Camera? = null
    @Volatile private var preview: Preview? = null
    @Volatile private var imageCapture: ImageCapture? = null
    @Volatile private var videoCapture: VideoCapture<Recorder>? = null
    @Volatile private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    @Volatile private var currentQualityConfig: CameraQualityConfig = CameraQuality.DEFAULT_CONFIG
    @Volatile private var flashEnabledState = false
    @Volatile private var isCameraActive = false
    /**
     * Bumped by startCamera, stopCamera, failPreviewStartup and prepareForUnload. A
     * provider-future listener compares it against the value it captured, so a start that was
     * stopped or restarted before the provider arrived binds nothing.
     */
    private var cameraStartGeneration = 0L
    /**
     * Each takePhoto takes the next id, and invalidatePhotoSession also bumps it. For example, if
     * capture 3 is in flight and a rebind moves the id to 4, capture 3's postview is neither shown
     * nor hidden by its callbacks.
     */
    private var latestPhotoRequestId = 0L
    private val isUnloadingState = AtomicBoolean(false)
    @Volatile private var readyCallback: (() -> Unit)? = null
    @Volatile private var captureStartedCallback: (() -> Unit)? = null
    @Volatile private var errorCallback: ((String) -> Unit)? = null
    /**
     * Reads errorCallback at call time rather than capturing it, so errors from background photo
     * work go to whatever callback is set when they occur, or nowhere after unload clears it.
     */
    private val asyncPhotoErrorCallback: (String) -> Unit = { message ->
        errorCallback?.invoke(message)
    }
    /**
     * Size last used to trigger a viewport rebind, so that repeated layouts at the same size do
     * not rebind again.
     */
    private var lastLayoutWidth = 0
    private var lastLayoutHeight = 0
    private var compatiblePreviewEnabled = compatiblePreviewRequired.get()
    /**
     * Reset by each startCamera, which limits each start to one compatible-mode retry.
     */
    private var previewFallbackAttempted = false
    /**
     * Matches photoSessionGeneration only while the current binding is waiting for its ready
     * notification. The value -1 means nothing is being tracked, and it can never match because
     * the session counter starts at 0 and only grows.
     */
    private var previewStartupGeneration = -1L
    private var photoSessionGeneration = 0L
    private var previewStreamReady = false
    private var previewReadyNotified = false
    /**
     * True only after bindPhotoUseCases has bound successfully. It is false during the video
     * binding and after any invalidation, which blocks takePhoto, viewport rebinds and ready
     * notifications.
     */
    @Volatile private var isPhotoModeBound = false
    /**
     * Zero means captures need no wait; otherwise it is the elapsedRealtime deadline for ZSL
     * warm-up.
     */
    @Volatile private var photoReadyAtMillis = 0L
    @Volatile private var zslEnabledState = false
    /**
     * Both runnables are kept as fields so removeCallbacks can cancel exactly these posted
     * instances.
     */
    private val previewReadyRunnable = Runnable { maybeNotifyPreviewReady() }
    private val previewTimeoutRunnable = Runnable { handlePreviewStartupTimeout() }

    /**
     * Merges several layout or scale changes posted in the same main-loop pass into a single
     * rebind.
     */
    private var viewportRebindScheduled = false
    /**
     * Checks the state again on execution, because the camera may have stopped, started recording
     * or begun unloading after the post.
     */
    private val viewportRebindRunnable = Runnable {
        viewportRebindScheduled = false
        if (
            !isCameraActive ||
            recordingController.isRecording ||
            isUnloadingState.get()
        ) {
            return@Runnable
        }
        val provider = cameraProvider ?: return@Runnable
        if (!isPhotoModeBound) {
            return@Runnable
        }
        // Keep waiting for the ready notification if the current startup has not reported yet
        val notifyReady = previewStartupGeneration == photoSessionGeneration && !previewReadyNotified
        try {
            bindPhotoUseCases(provider, notifyReady)
        } catch (e: Exception) {
            // A failed rebind uses up the single compatible-mode retry; if that retry was already
            // spent, the whole camera is stopped and the error is reported.
            if (!retryPreviewInCompatibleMode(provider)) {
                failPreviewStartup("更新相机视口失败: ${e.message}")
            }
        }
    }

    /**
     * STREAMING counts only for the startup generation that is current while the camera is active
     * in photo mode; stream state from an older binding is ignored.
     */
    private val previewStreamObserver = Observer<PreviewView.StreamState> { state ->
        if (
            state == PreviewView.StreamState.STREAMING &&
            previewStartupGeneration == photoSessionGeneration &&
            isCameraActive &&
            isPhotoModeBound
        ) {
            previewStreamReady = true
            maybeNotifyPreviewReady()
        }
    }
    /**
     * previewView.viewPort is null until the view has a size, and the group is then built without
     * a viewport. Otherwise preview and capture share the same viewport and therefore the same
     * crop.
     */
    private fun useCaseGroup(previewUseCase: Preview, captureUseCase: UseCase): UseCaseGroup {
        val builder = UseCaseGroup.Builder()
            .addUseCase(previewUseCase)
            .addUseCase(captureUseCase)
        previewView.viewPort?.let { viewPort ->
            builder.setViewPort(viewPort)
        }
        return builder.build()
    }

    /**
     * Skipped while inactive or recording; the flag stops a second post until the first one has
     * run.
     */
    private fun rebindPhotoUseCasesForViewport() {
        if (!isCameraActive || recordingController.isRecording || viewportRebindScheduled) {
            return
        }
        viewportRebindScheduled = true
        mainHandler.post(viewportRebindRunnable)
    }

    private fun cancelViewportRebind() {
        mainHandler.removeCallbacks(viewportRebindRunnable)
        viewportRebindScheduled = false
    }


    /**
     * Runs after every bind so an enabled torch survives rebinds. It only switches the torch on;
     * an off state needs no call.
     */
    private fun applyCameraControls() {
        val camera = camera ?: return
        if (flashEnabledState && camera.cameraInfo.hasFlashUnit()) {
            camera.cameraControl.enableTorch(true)
        }
    }

    /**
     * Requests the given quality, falling back to a lower one first and then a higher one if the
     * device lacks it; only the front camera's recording is mirrored.
     */
    private fun createVideoCapture(quality: Quality): VideoCapture<Recorder> {
        val qualitySelector = QualitySelector.from(
            quality,
            FallbackStrategy.lowerQualityOrHigherThan(quality)
        )
        val recorder = Recorder.Builder()
            .setQualitySelector(qualitySelector)
            .build()
        return VideoCapture.Builder(recorder)
            .setMirrorMode(MIRROR_MODE_ON_FRONT_ONLY)
            .build()
    }
    
    /**
     * The preview is added first and the postview ImageView second, so the postview draws on top;
     * it stays GONE until a postview bitmap arrives.
     */
    init {
        previewView = PreviewView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            scaleType = PreviewView.ScaleType.FIT_CENTER
            implementationMode = if (compatiblePreviewEnabled) {
                PreviewView.ImplementationMode.COMPATIBLE
            } else {
                PreviewView.ImplementationMode.PERFORMANCE
            }
        }

        postviewView = ImageView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
            isClickable = false
        }

        addView(previewView)
        addView(postviewView)

        // observeForever is used because no lifecycle is tied to this observer; prepareForUnload
        // removes it.
        previewView.previewStreamState.observeForever(previewStreamObserver)
        
        // Rebinds only for a positive size that differs from both the previous bounds and the last
        // size that triggered a rebind. For example, a relayout from 1080x1920 back to 1080x1920
        // does nothing.
        addOnLayoutChangeListener { _, left, top, right, bottom,
                                    oldLeft, oldTop, oldRight, oldBottom ->
            val width = right - left
            val height = bottom - top
            if (
                width > 0 &&
                height > 0 &&
                (width != oldRight - oldLeft || height != oldBottom - oldTop) &&
                (width != lastLayoutWidth || height != lastLayoutHeight)
            ) {
                lastLayoutWidth = width
                lastLayoutHeight = height
                rebindPhotoUseCasesForViewport()
            }
        }
    }
    
    /**
     * The ImageView has no fill-start or fill-end variants, so all three fill modes map to
     * CENTER_CROP for the postview. The final rebind lets the use cases take the viewport derived
     * from the new scale type.
     */
    fun setScaleType(scaleType: Int) {
        previewView.scaleType = when (scaleType) {
            SCALE_TYPE_FIT_START -> PreviewView.ScaleType.FIT_START
            SCALE_TYPE_FIT_END -> PreviewView.ScaleType.FIT_END
            SCALE_TYPE_FILL_CENTER -> PreviewView.ScaleType.FILL_CENTER
            SCALE_TYPE_FILL_START -> PreviewView.ScaleType.FILL_START
            SCALE_TYPE_FILL_END -> PreviewView.ScaleType.FILL_END
            else -> PreviewView.ScaleType.FIT_CENTER
        }
        postviewView.scaleType = when (scaleType) {
            SCALE_TYPE_FIT_START -> ImageView.ScaleType.FIT_START
            SCALE_TYPE_FIT_END -> ImageView.ScaleType.FIT_END
            SCALE_TYPE_FILL_CENTER,
            SCALE_TYPE_FILL_START,
            SCALE_TYPE_FILL_END -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_CENTER
        }
        rebindPhotoUseCasesForViewport()
    }
    
    /**
     * Any position other than "front" selects the back camera. The method hops to the main thread,
     * does nothing if the selector already matches, and refuses to switch while recording.
     */
    fun setInitialPosition(position: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { setInitialPosition(position) }
            return
        }
        val targetSelector = if (position == "front") {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }
        
        if (cameraSelector == targetSelector) {
            return
        }
        if (isCameraActive && recordingController.isRecording) {
            errorCallback?.invoke("录制过程中不能切换摄像头")
            return
        }
        
        cameraSelector = targetSelector
        // Clearing the ImageCapture makes the next bind rebuild it for the new camera, because the
        // ZSL and postview settings depend on that camera's info.
        imageCapture = null
        if (!isCameraActive) {
            return
        }
        val provider = cameraProvider ?: return
        try {
            // notifyReady is false, so a switch does not fire readyCallback again or restart the
            // startup timeout.
            bindPhotoUseCases(provider, notifyReady = false)
        } catch (e: Exception) {
            errorCallback?.invoke("切换摄像头失败: ${e.message}")
        }
    }
    
    /**
     * Unlike the other public entry points, this one does not hop to the main thread. It adopts
     * the shared compatible-mode flag; a change drops the cached Preview so it is rebuilt under
     * the new implementation mode.
     */
    fun startCamera() {
        if (!hasCameraPermission()) {
            errorCallback?.invoke("没有相机权限")
            return
        }
        if (isUnloadingState.get() || isCameraActive) {
            return
        }
        val useCompatiblePreview = compatiblePreviewRequired.get()
        if (compatiblePreviewEnabled != useCompatiblePreview) {
            compatiblePreviewEnabled = useCompatiblePreview
            preview = null
        }
        previewFallbackAttempted = false
        previewView.implementationMode = if (compatiblePreviewEnabled) {
            PreviewView.ImplementationMode.COMPATIBLE
        } else {
            PreviewView.ImplementationMode.PERFORMANCE
        }
        isCameraActive = true
        // The captured generation ties the asynchronous provider result to this particular start
        // request.
        val generation = ++cameraStartGeneration
        
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            // Ignore results from a start request that was stopped or superseded
            if (isUnloadingState.get() || !isCameraActive || generation != cameraStartGeneration) {
                return@addListener
            }
            try {
                val provider = cameraProviderFuture.get()
                cameraProvider = provider
                bindPhotoUseCases(provider, notifyReady = true)
            } catch (e: Exception) {
                // cameraProvider is still null if the future itself failed, and the camera is then
                // marked inactive without a retry.
                val provider = cameraProvider
                if (provider != null && retryPreviewInCompatibleMode(provider)) {
                    return@addListener
                }
                isCameraActive = false
                errorCallback?.invoke("启动相机失败: ${e.message}")
            }
        }, mainExecutor)
    }
    
    /**
     * Cached across rebinds and set to null whenever the implementation mode changes, so that a
     * new Preview is attached to the surface provider.
     */
    private fun previewUseCase(): Preview {
        val existing = preview
        if (existing != null) {
            return existing
        }
        return Preview.Builder()
            .build()
            .also { useCase ->
                useCase.setSurfaceProvider(previewView.surfaceProvider)
                preview = useCase
            }
    }

    /**
     * Cached until the camera or the quality changes; both paths set imageCapture to null to force
     * a rebuild here.
     */
    private fun imageCaptureUseCase(provider: ProcessCameraProvider): ImageCapture {
        val existing = imageCapture
        if (existing != null) {
            return existing
        }
        val cameraInfo = provider.getCameraInfo(cameraSelector)
        // ZSL needs reported support, and it also needs either the CameraDeviceCompat
        // device-family check to be false or a selector other than the default back camera.
        zslEnabledState = (
            !CameraDeviceCompat.isXiaomiFamily ||
                cameraSelector != CameraSelector.DEFAULT_BACK_CAMERA
            ) && cameraInfo.isZslSupported
        val postviewSupported = ImageCapture.getImageCaptureCapabilities(cameraInfo).isPostviewSupported
        val builder = ImageCapture.Builder()
            .setCaptureMode(
                if (zslEnabledState) {
                    ImageCapture.CAPTURE_MODE_ZERO_SHUTTER_LAG
                } else {
                    ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
                }
            )
            .setJpegQuality(currentQualityConfig.jpegQuality)
            .setPostviewEnabled(postviewSupported)
        if (currentQualityConfig.fastPhotoResolution) {
            builder.setResolutionSelector(FAST_PHOTO_RESOLUTION_SELECTOR)
        }
        return builder.build().also { imageCapture = it }
    }

    /**
     * Both use cases are built before the old binding is torn down, so a failure while building
     * them leaves the current binding in place. After that, it invalidates the session, unbinds,
     * binds, marks photo mode, reapplies the torch, and starts readiness tracking when asked.
     * Exceptions go to the caller.
     */
    private fun bindPhotoUseCases(provider: ProcessCameraProvider, notifyReady: Boolean) {
        val owner = lifecycleOwner ?: throw IllegalStateException("无法获取生命周期")
        val previewUseCase = previewUseCase()
        val captureUseCase = imageCaptureUseCase(provider)
        invalidatePhotoSession()
        provider.unbindAll()
        camera = provider.bindToLifecycle(
            owner,
            cameraSelector,
            useCaseGroup(previewUseCase, captureUseCase),
        )
        isPhotoModeBound = true
        applyCameraControls()
        if (notifyReady) {
            beginPreviewStartup(photoSessionGeneration)
        }
        beginPhotoPipelineWarmup(notifyReady)
    }

    /**
     * Leaves isPhotoModeBound false after invalidating, so takePhoto, viewport rebinds and ready
     * notifications stay off while the video binding is active.
     */
    private fun bindVideoUseCases(
        provider: ProcessCameraProvider,
        captureUseCase: VideoCapture<Recorder>,
    ) {
        val owner = lifecycleOwner ?: throw IllegalStateException("无法获取生命周期")
        invalidatePhotoSession()
        provider.unbindAll()
        camera = provider.bindToLifecycle(
            owner,
            cameraSelector,
            useCaseGroup(previewUseCase(), captureUseCase),
        )
        applyCameraControls()
    }

    /**
     * The generation bump makes a still-pending provider future from startCamera bind nothing; the
     * provider reference is kept for the next start.
     */
    fun stopCamera() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { stopCamera() }
            return
        }
        if (!isCameraActive) {
            return
        }
        isCameraActive = false
        cameraStartGeneration += 1L
        cancelViewportRebind()
        invalidatePhotoSession()
        cameraProvider?.unbindAll()
    }

    fun applyQualityConfig(quality: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { applyQualityConfig(quality) }
            return
        }
        // The quality string is turned into a config by CameraQuality.config, and errors go to
        // errorCallback.
        applyQualityConfig(CameraQuality.config(quality)) { errorCallback?.invoke(it) }
    }

    /**
     * Runs on the main thread and reports every failure through callback rather than
     * errorCallback.
     */
    fun takePhoto(saveToAlbum: Boolean, callback: (String?, String?) -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { takePhoto(saveToAlbum, callback) }
            return
        }
        if (isUnloadingState.get()) {
            callback(null, "相机正在卸载")
            return
        }
        if (!isPhotoModeBound) {
            callback(null, "拍照管线未就绪")
            return
        }
        // Postpone the capture until the ZSL warm-up period has elapsed
        if (photoReadyAtMillis != 0L) {
            // Example: if ready is due at 10350 and now is 10200, the call is posted again 150 ms
            // later and repeats all checks.
            val delayMillis = photoReadyAtMillis - SystemClock.elapsedRealtime()
            if (delayMillis > 0L) {
                mainHandler.postDelayed({ takePhoto(saveToAlbum, callback) }, delayMillis)
                return
            }
            // Cleared so later captures skip the deadline arithmetic.
            photoReadyAtMillis = 0L
        }
        val imageCapture = imageCapture ?: run {
            callback(null, "相机未就绪")
            return
        }
        val photoFile = fileManager.createPhotoFile()
        val isFrontCamera = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA
        val builder = ImageCapture.OutputFileOptions.Builder(photoFile)
        if (isFrontCamera) {
            builder.setMetadata(FRONT_CAMERA_METADATA)
        }
        val outputOptions = builder.build()
        // The id is taken before hidePostview so that any postview still shown from an earlier
        // capture is removed.
        val requestId = ++latestPhotoRequestId
        hidePostview()
        
        imageCapture.takePicture(
            outputOptions,
            mainExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onCaptureStarted() {
                    captureStartedCallback?.invoke()
                }

                // Shown only if no newer capture or rebind has bumped the id since this capture
                // started.
                override fun onPostviewBitmapAvailable(bitmap: Bitmap) {
                    if (requestId == latestPhotoRequestId) {
                        showPostview(bitmap, isFrontCamera)
                    }
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    hidePostview(requestId)
                    // The JPEG quality passed here is read when the save completes, not when the
                    // capture started.
                    photoResultHandler.deliver(
                        photoFile,
                        saveToAlbum,
                        currentQualityConfig.jpegQuality,
                        asyncPhotoErrorCallback,
                        callback,
                    )
                }

                override fun onError(exc: ImageCaptureException) {
                    hidePostview(requestId)
                    // The partly written file is removed before the failure is reported.
                    photoFile.delete()
                    callback(null, "拍照失败: ${exc.message}")
                }
            }
        )
    }

    /**
     * Returns true when the config is unchanged. A replacement VideoCapture is prepared only if
     * one exists and no recording runs; while recording, the cached one is set to null and the
     * next startRecording builds one at the new quality. The rebind happens only in photo mode,
     * and otherwise the new config applies at the next bind.
     */
    private fun applyQualityConfig(
        config: CameraQualityConfig,
        onError: (String) -> Unit,
    ): Boolean {
        if (config == currentQualityConfig) return true
        val previousQuality = currentQualityConfig
        val previousImageCapture = imageCapture
        val previousVideoCapture = videoCapture
        val nextVideoCapture = if (
            previousVideoCapture != null && !recordingController.isRecording
        ) {
            try {
                createVideoCapture(config.videoQuality)
            } catch (e: Exception) {
                onError("切换录像质量失败: ${e.message}")
                return false
            }
        } else {
            null
        }
        currentQualityConfig = config
        imageCapture = null
        videoCapture = nextVideoCapture
        val provider = cameraProvider ?: return true
        if (!isPhotoModeBound || recordingController.isRecording) {
            return true
        }
        try {
            bindPhotoUseCases(provider, notifyReady = false)
        } catch (qualityException: Exception) {
            // Roll back to the previous configuration and try to rebind it
            currentQualityConfig = previousQuality
            imageCapture = previousImageCapture
            videoCapture = previousVideoCapture
            try {
                bindPhotoUseCases(provider, notifyReady = false)
            } catch (restoreException: Exception) {
            }
            onError("切换拍照质量失败: ${qualityException.message}")
            return false
        }
        return true
    }

    /**
     * Cancels earlier timers, then arms the timeout. The current stream state is checked directly
     * because the observer fires only on changes, and a rebind may keep the value STREAMING
     * without emitting again.
     */
    private fun beginPreviewStartup(generation: Long) {
        mainHandler.removeCallbacks(previewTimeoutRunnable)
        mainHandler.removeCallbacks(previewReadyRunnable)
        previewStartupGeneration = generation
        previewStreamReady = false
        previewReadyNotified = false
        mainHandler.postDelayed(previewTimeoutRunnable, PREVIEW_STREAM_TIMEOUT_MS)
        if (previewView.previewStreamState.value == PreviewView.StreamState.STREAMING) {
            previewStreamReady = true
            maybeNotifyPreviewReady()
        }
    }

    /**
     * Only startup binds set a warm-up. Example: with ZSL and elapsedRealtime 5000, photos and
     * ready are held until 5350.
     */
    private fun beginPhotoPipelineWarmup(notifyReady: Boolean) {
        if (!notifyReady) {
            return
        }
        photoReadyAtMillis = if (zslEnabledState) {
            SystemClock.elapsedRealtime() + ZSL_WARMUP_MS
        } else {
            0L
        }
        maybeNotifyPreviewReady()
    }

    /**
     * Fires readyCallback at most once per startup generation. While the ZSL deadline is still
     * ahead, it reposts itself for the remaining time, and once it fires it cancels the timeout.
     */
    private fun maybeNotifyPreviewReady() {
        if (
            previewStartupGeneration != photoSessionGeneration ||
            !previewStreamReady ||
            !isCameraActive ||
            !isPhotoModeBound ||
            previewReadyNotified ||
            isUnloadingState.get()
        ) {
            return
        }
        val delayMillis = photoReadyAtMillis - SystemClock.elapsedRealtime()
        if (delayMillis > 0L) {
            mainHandler.removeCallbacks(previewReadyRunnable)
            mainHandler.postDelayed(previewReadyRunnable, delayMillis)
            return
        }
        photoReadyAtMillis = 0L
        previewReadyNotified = true
        mainHandler.removeCallbacks(previewTimeoutRunnable)
        readyCallback?.invoke()
    }

    /**
     * Acts only if the same startup is still waiting and has not streamed. It tries the one
     * compatible-mode retry and otherwise fails the startup.
     */
    private fun handlePreviewStartupTimeout() {
        if (
            previewStartupGeneration != photoSessionGeneration ||
            previewStreamReady ||
            previewReadyNotified ||
            !isCameraActive ||
            !isPhotoModeBound ||
            isUnloadingState.get()
        ) {
            return
        }
        val provider = cameraProvider
        if (provider == null || !retryPreviewInCompatibleMode(provider)) {
            failPreviewStartup("相机预览启动超时")
        }
    }

    /**
     * Returns false once the retry has been used for this start. It sets the shared flag so later
     * starts and instances begin in COMPATIBLE mode, and it returns true even when the rebind
     * inside fails, because that failure is handled there.
     */
    private fun retryPreviewInCompatibleMode(provider: ProcessCameraProvider): Boolean {
        if (previewFallbackAttempted) {
            return false
        }
        previewFallbackAttempted = true
        if (!compatiblePreviewEnabled) {
            compatiblePreviewEnabled = true
            compatiblePreviewRequired.set(true)
        }
        rebindPreviewWithMode(provider, PreviewView.ImplementationMode.COMPATIBLE)
        return true
    }

    /**
     * Setting preview to null makes bindPhotoUseCases create a new Preview that attaches to the
     * surface provider under the new mode.
     */
    private fun rebindPreviewWithMode(
        provider: ProcessCameraProvider,
        mode: PreviewView.ImplementationMode,
    ) {
        preview = null
        previewView.implementationMode = mode
        try {
            bindPhotoUseCases(provider, notifyReady = true)
        } catch (e: Exception) {
            failPreviewStartup("重新绑定预览失败: ${e.message}")
        }
    }

    /**
     * Stops everything a startup might have scheduled, marks the camera inactive, and bumps the
     * start generation so a pending provider result is dropped.
     */
    private fun failPreviewStartup(message: String) {
        cancelViewportRebind()
        cancelPreviewStartup()
        isPhotoModeBound = false
        isCameraActive = false
        cameraStartGeneration += 1L
        cameraProvider?.unbindAll()
        errorCallback?.invoke(message)
    }

    /**
     * The value -1 never equals photoSessionGeneration, so pending ready or timeout work becomes a
     * no-op even if it was already posted.
     */
    private fun cancelPreviewStartup() {
        mainHandler.removeCallbacks(previewTimeoutRunnable)
        mainHandler.removeCallbacks(previewReadyRunnable)
        previewStartupGeneration = -1L
        previewStreamReady = false
        previewReadyNotified = false
    }

    /**
     * Called before every bind and on stop. Each counter bump makes work tied to the old binding
     * stale, and the postview is hidden.
     */
    private fun invalidatePhotoSession() {
        isPhotoModeBound = false
        photoSessionGeneration += 1L
        photoReadyAtMillis = 0L
        cancelPreviewStartup()
        latestPhotoRequestId += 1L
        hidePostview()
    }

    private fun showPostview(bitmap: Bitmap, isFrontCamera: Boolean) {
        // A scaleX of -1 mirrors the front-camera bitmap so it matches the mirrored preview.
        postviewView.scaleX = if (isFrontCamera) -1f else 1f
        postviewView.setImageBitmap(bitmap)
        postviewView.visibility = View.VISIBLE
    }

    /**
     * With no argument the current id is used, so the postview is always hidden. With a capture's
     * id, it is hidden only if that capture is still the latest.
     */
    private fun hidePostview(requestId: Long = latestPhotoRequestId) {
        if (requestId != latestPhotoRequestId || postviewView.visibility == View.GONE) {
            return
        }
        postviewView.visibility = View.GONE
        postviewView.setImageDrawable(null)
        postviewView.scaleX = 1f
    }

    /**
     * Runs on the main thread. It reuses or creates the VideoCapture, rebinds in video mode, and
     * hands off to the controller, passing restorePhotoMode as the callback for when recording
     * ends.
     */
    fun startRecording(
        saveToAlbum: Boolean,
        recordAudio: Boolean,
        maxDuration: Double,
        callback: (String?, String?) -> Unit,
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { startRecording(saveToAlbum, recordAudio, maxDuration, callback) }
            return
        }
        if (isUnloadingState.get()) {
            callback(null, "相机正在卸载")
            return
        }
        if (recordingController.isRecording) {
            callback(null, "正在录制中")
            return
        }
        val provider = cameraProvider?.takeIf { isCameraActive } ?: run {
            callback(null, "相机未就绪")
            return
        }
        val captureUseCase = videoCapture ?: try {
            createVideoCapture(currentQualityConfig.videoQuality).also { videoCapture = it }
        } catch (e: Exception) {
            callback(null, "创建录像管线失败: ${e.message}")
            return
        }
        try {
            bindVideoUseCases(provider, captureUseCase)
        } catch (e: Exception) {
            callback(null, "启动录像管线失败: ${e.message}")
            // The video bind may already have unbound the photo use cases, so photo mode is
            // rebound here.
            restorePhotoMode()
            return
        }
        val started = recordingController.startRecording(
            captureUseCase,
            saveToAlbum,
            recordAudio,
            maxDuration,
            ::restorePhotoMode,
            callback,
        )
        if (!started) {
            restorePhotoMode()
        }
    }

    /**
     * Rebinds with notifyReady false, so returning from video mode does not fire readyCallback or
     * arm the startup timeout.
     */
    private fun restorePhotoMode() {
        if (isUnloadingState.get() || !isCameraActive) {
            return
        }
        val provider = cameraProvider ?: return
        try {
            bindPhotoUseCases(provider, notifyReady = false)
        } catch (e: Exception) {
            errorCallback?.invoke("恢复拍照模式失败: ${e.message}")
        }
    }

    fun stopRecording() {
        recordingController.stopRecording()
    }

    fun pauseRecording() {
        recordingController.pauseRecording()
    }

    fun resumeRecording() {
        recordingController.resumeRecording()
    }

    fun isRecording(): Boolean = recordingController.isRecording

    fun isRecordingPaused(): Boolean = recordingController.isRecordingPaused

    fun toggleCamera() {
        // Any selector other than the default back camera is treated as front, so toggling moves
        // to the back camera.
        val nextPosition = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) "front" else "back"
        setInitialPosition(nextPosition)
    }
    
    /**
     * Controls the torch, not the capture flash. It returns false when no camera is bound or the
     * camera has no flash unit.
     */
    fun toggleFlash(): Boolean {
        val camera = camera ?: return false
        if (!camera.cameraInfo.hasFlashUnit()) {
            errorCallback?.invoke("当前设备不支持闪光灯")
            return false
        }
        flashEnabledState = !flashEnabledState
        camera.cameraControl.enableTorch(flashEnabledState)
        return true
    }
    
    /**
     * "on" turns the torch on and any other value turns it off. Without a bound camera or flash
     * unit, it returns silently and the stored state is left unchanged.
     */
    fun setFlashMode(mode: String) {
        val camera = camera ?: return
        if (!camera.cameraInfo.hasFlashUnit()) {
            return
        }
        flashEnabledState = mode == "on"
        camera.cameraControl.enableTorch(flashEnabledState)
    }
    
    /**
     * The compare-and-set lets only the first call proceed, from any thread. The flags flip at
     * once, view and CameraX cleanup runs on the main thread, and the callbacks are cleared so
     * nothing is reported after this point.
     */
    fun prepareForUnload() {
        if (!isUnloadingState.compareAndSet(false, true)) {
            return
        }
        isCameraActive = false
        cameraStartGeneration += 1L
        recordingController.prepareForUnload()
        mediaIoExecutor.shutdown()

        val cleanup = Runnable {
            previewView.previewStreamState.removeObserver(previewStreamObserver)
            cancelViewportRebind()
            invalidatePhotoSession()
            cameraProvider?.unbindAll()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cleanup.run()
        } else {
            mainHandler.post(cleanup)
        }
        errorCallback = null
        readyCallback = null
        captureStartedCallback = null
    }
    
    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Also forwarded to the recording controller, so recording errors reach the same callback.
     */
    fun setErrorCallback(callback: (String) -> Unit) {
        errorCallback = callback
        recordingController.setErrorCallback(callback)
    }
    
    fun setDurationCallback(callback: (Double) -> Unit) {
        recordingController.setDurationCallback(callback)
    }

    fun setRecordingStateCallback(callback: (String) -> Unit) {
        recordingController.setStateCallback(callback)
    }
    
    fun setReadyCallback(callback: () -> Unit) {
        readyCallback = callback
    }

    fun setCaptureStartedCallback(callback: () -> Unit) {
        captureStartedCallback = callback
    }
}
