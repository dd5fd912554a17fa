// Stand-in for the camera device: the capture session of Camera2. A repeating request sends a
// frame about every 33 ms, a single or burst capture one frame each; each frame reaches the
// request's callback (started, then completed with a result that echoes the request) and every
// target surface that takes frames (the JPEG ImageReader, an encoder's input surface).
package standin

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowCameraSession {
    @RealObject
    lateinit var realSession: CameraCaptureSessionImpl

    private val front by lazy {
        ReflectionHelpers.getField<Any>(realSession, "mDeviceImpl")
            .let { ReflectionHelpers.getField<String>(it, "mCameraId") } == "1"
    }
    private var repeating: ScheduledFuture<*>? = null
    private var closed = false

    companion object {
        /** Surfaces that take frames besides ImageReaders: an encoder's input surface. */
        val frameSinks = ConcurrentHashMap<Surface, (Long) -> Unit>()
        private val hal = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "camera-hal").apply { isDaemon = true }
        }
        private val sequences = AtomicInteger()
        private val frames = AtomicLong()
    }

    private fun dispatcher(handler: Handler?, executor: Executor?): (Runnable) -> Unit = when {
        executor != null -> { r -> executor.execute(r) }
        handler != null -> { r -> handler.post(r) }
        else -> { r -> r.run() }
    }

    private fun frame(
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        send: (Runnable) -> Unit,
        sequence: Int,
        last: Boolean,
    ) {
        if (closed) return
        val number = frames.incrementAndGet()
        val timestamp = System.nanoTime()
        for (surface in request.targets) {
            ShadowCameraImageReader.readerOf(surface)?.let { FrameMaker.deliver(it, request, timestamp, front) }
            frameSinks[surface]?.invoke(timestamp)
        }
        callback ?: return
        val result = ShadowTotalCaptureResult.newTotalCaptureResult()
        echo(request, result, timestamp)
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mFrameNumber", number)
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mSequenceId", sequence)
        send(Runnable {
            callback.onCaptureStarted(realSession, request, timestamp, number)
            callback.onCaptureCompleted(realSession, request, result)
            if (last) callback.onCaptureSequenceCompleted(realSession, sequence, number)
        })
    }

    /**
     * Every request key is copied back and the 3A states are fixed (converged, inactive, flash
     * ready) unless the request set them, where a real device reports what its hardware reached.
     */
    @Suppress("UNCHECKED_CAST")
    private fun echo(request: CaptureRequest, result: TotalCaptureResult, timestamp: Long) {
        val shadow = Shadow.extract<ShadowCaptureResult>(result)
        for (key in request.keys) {
            val resultKey = CaptureResult.Key(key.name, key.nativeKey.type) as CaptureResult.Key<Any>
            request.get(key)?.let { shadow.set(resultKey, it) }
        }
        val set = { k: CaptureResult.Key<Int>, v: Int -> if (!request.keys.any { it.name == k.name }) shadow.set(k, v) }
        set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
        set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_INACTIVE)
        set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
        set(CaptureResult.FLASH_STATE, CaptureResult.FLASH_STATE_READY)
        shadow.set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
    }

    private fun captures(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, send: (Runnable) -> Unit): Int {
        val sequence = sequences.incrementAndGet()
        hal.execute { requests.forEachIndexed { i, r -> frame(r, callback, send, sequence, i == requests.size - 1) } }
        return sequence
    }

    private fun repeat(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, send: (Runnable) -> Unit): Int {
        repeating?.cancel(false)
        val sequence = sequences.incrementAndGet()
        // Frames come every 33 ms whatever the request asks, where a real session paces them by
        // the sensor's frame duration.
        repeating = hal.scheduleAtFixedRate({ requests.forEach { frame(it, callback, send, sequence, false) } }, 0, 33, TimeUnit.MILLISECONDS)
        return sequence
    }

    @Implementation
    fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
        captures(listOf(request), callback, dispatcher(handler, null))

    @Implementation
    fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int =
        captures(listOf(request), callback, dispatcher(null, executor))

    @Implementation
    fun captureBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
        captures(requests, callback, dispatcher(handler, null))

    @Implementation
    fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int =
        captures(requests, callback, dispatcher(null, executor))

    @Implementation
    fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
        repeat(listOf(request), callback, dispatcher(handler, null))

    @Implementation
    fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int =
        repeat(listOf(request), callback, dispatcher(null, executor))

    @Implementation
    fun setRepeatingBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
        repeat(requests, callback, dispatcher(handler, null))

    @Implementation
    fun setRepeatingBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int =
        repeat(requests, callback, dispatcher(null, executor))

    @Implementation
    fun stopRepeating() {
        // No onCaptureSequenceCompleted or onCaptureSequenceAborted is sent here for the stopped
        // repeating sequence, though a real session sends one of them.
        repeating?.cancel(false)
        repeating = null
    }

    /**
     * Abort here only stops the repeating request; queued single and burst captures still run,
     * which a real abort discards.
     */
    @Implementation
    fun abortCaptures() = stopRepeating()

    @Implementation
    fun close() {
        // Close here drops any frame still queued and calls onClosed at once, where a real session
        // lets pending captures complete first; later captures here are silently dropped, not
        // rejected with IllegalStateException.
        if (closed) return
        stopRepeating()
        closed = true
        val callback = ReflectionHelpers.getField<CameraCaptureSession.StateCallback>(realSession, "mStateCallback")
        callback.onClosed(realSession)
    }
}
