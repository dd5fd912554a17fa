/*
 * Runs one CameraX video recording at a time. startRecording claims the IDLE to RECORDING slot
 * with a compare-and-set, gets an output target from the file manager, prepares the recorder,
 * optionally enables audio, and starts it with an event listener on the given executor. The
 * listener copies Start, Status, Pause and Resume events into recordingState and the duration and
 * state callbacks. Finalize resets the state, then keeps or deletes the output and reports a path
 * or an error once through the per-call callback. prepareForUnload is one-way: after it, new
 * starts are refused and final callbacks are suppressed, but outputs are still resolved or cleaned
 * up.
 */
package uts.sdk.modules.rdCamera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 负责视频录制生命周期管理的控制器类。
 */
internal class VideoRecordingController(
    private val context: Context,
    private val executor: Executor,
    private val fileManager: CameraFileManager
) {

    /**
     * IDLE means no recording slot is claimed. RECORDING is set by the start compare-and-set and
     * by Resume events. PAUSED is set only by Pause events, never directly by pauseRecording.
     */
    private enum class RecordingState { IDLE, RECORDING, PAUSED }

    /**
     * Volatile because it is written on the caller's thread in startRecording and cleared on the
     * executor thread when Finalize arrives.
     */
    @Volatile
    private var activeRecording: Recording? = null
    private val recordingState = AtomicReference(RecordingState.IDLE)
    /**
     * A one-way flag: prepareForUnload sets it once and nothing resets it.
     */
    private val prepareForUnload = AtomicBoolean(false)
    /**
     * The last whole second passed to the duration callback. It starts at -1 so the first emit, at
     * 0 seconds, always gets through, and Finalize resets it.
     */
    private var lastDurationSecond = -1L

    // 回调接口定义
    @Volatile
    private var errorCallback: ((String) -> Unit)? = null
    @Volatile
    private var onRecordingDurationUpdate: ((Double) -> Unit)? = null
    @Volatile
    private var onRecordingStateChanged: ((String) -> Unit)? = null

    /**
     * 启动视频录制。
     * @param videoCapture 已经配置好的 VideoCapture 对象。
     * @param saveToAlbum 是否保存到公共相册。
     * @param includeAudio 是否录制音频。
     * @param videoMaxDurationSeconds 最大录制时长。
     * @param onRecordingFinalized 录制最终结束时的清理回调。
     * @param callback 最终结果回调 (videoPath, error)。
     */
    fun startRecording(
        videoCapture: VideoCapture<Recorder>,
        saveToAlbum: Boolean,
        includeAudio: Boolean,
        videoMaxDurationSeconds: Double,
        onRecordingFinalized: () -> Unit,
        callback: (String?, String?) -> Unit
    ): Boolean {
        // This is checked before the state is claimed, so an unloading controller never moves into
        // RECORDING. Every failure here and below is reported both through callback and by
        // returning false.
        if (prepareForUnload.get()) {
            callback(null, "相机正在卸载")
            return false
        }

        // 1. 原子操作检查状态
        if (!recordingState.compareAndSet(RecordingState.IDLE, RecordingState.RECORDING)) {
            callback(null, "正在录制中")
            return false
        }

        // 2. 创建输出目标
        val videoOutput = try {
            // The limit is passed in milliseconds, for example 10.5 seconds becomes 10500, and 0
            // means no limit.
            fileManager.createVideoOutput(
                saveToAlbum = saveToAlbum,
                durationLimitMillis = durationLimitMillis(videoMaxDurationSeconds)
            )
        } catch (throwable: Exception) {
            // Each failure path after the compare-and-set must put the state back to IDLE;
            // otherwise every later start would be refused as already recording.
            recordingState.set(RecordingState.IDLE)
            callback(null, "创建录像输出失败: ${throwable.message}")
            return false
        }

        // 3. 准备录制器
        val pendingRecording = try {
            prepareRecording(videoCapture.output, videoOutput)
        } catch (throwable: Exception) {
            recordingState.set(RecordingState.IDLE)
            // The output created in step 2 is removed because no recording will write to it.
            fileManager.deleteVideoOutput(videoOutput, Uri.EMPTY)
            callback(null, "准备录制失败: ${throwable.message}")
            return false
        }

        // 4. 配置录音
        val finalizedPendingRecording = if (includeAudio && hasAudioPermission()) {
            pendingRecording.withAudioEnabled()
        } else {
            pendingRecording
        }

        // 5. 启动录制
        try {
            activeRecording = finalizedPendingRecording.start(executor) { event ->
                when (event) {
                    is VideoRecordEvent.Start -> {
                        // lastDurationSecond is -1 at this point, so this always emits 0.0 at the
                        // start.
                        emitDuration(0L)
                        onRecordingStateChanged?.invoke("recording")
                    }
                    is VideoRecordEvent.Status -> {
                        // Status events arrive repeatedly; emitDuration passes on at most one
                        // update for each whole second.
                        emitDuration(event.recordingStats.recordedDurationNanos)
                    }
                    is VideoRecordEvent.Pause -> {
                        // The state becomes PAUSED only once CameraX confirms the pause, so
                        // isRecordingPaused stays false right after pause() is called.
                        recordingState.set(RecordingState.PAUSED)
                        emitDuration(event.recordingStats.recordedDurationNanos)
                        onRecordingStateChanged?.invoke("paused")
                    }
                    is VideoRecordEvent.Resume -> {
                        recordingState.set(RecordingState.RECORDING)
                        onRecordingStateChanged?.invoke("recording")
                    }
                    is VideoRecordEvent.Finalize -> {
                        // Finalize is the terminal event; it uses the videoOutput and callbacks
                        // captured from this particular call.
                        handleVideoRecordEventFinalize(event, videoOutput, onRecordingFinalized, callback)
                    }
                }
            }
            // true only means the start was accepted; the video path or error arrives later
            // through callback.
            return true
        } catch (throwable: Exception) {
            recordingState.set(RecordingState.IDLE)
            activeRecording = null
            fileManager.deleteVideoOutput(videoOutput, Uri.EMPTY)
            callback(null, "启动录制失败: ${throwable.message}")
            return false
        }
    }

    /**
     * 准备录制器并设置输出路径。
     * @param recorder CameraX Recorder 实例。
     * @param outputTarget 包含输出选项的封装对象。
     * @return 准备就绪的 PendingRecording 对象。
     */
    private fun prepareRecording(recorder: Recorder, outputTarget: VideoOutputTarget): PendingRecording {
        // Only these two option types are handled. Any other type throws, and startRecording
        // catches that in step 3 and removes the output.
        return when (val outputOptions = outputTarget.outputOptions) {
            is FileOutputOptions -> recorder.prepareRecording(context, outputOptions)
            is MediaStoreOutputOptions -> recorder.prepareRecording(context, outputOptions)
            else -> throw IllegalArgumentException("不支持的录像输出类型")
        }
    }

    /**
     * 处理录制完成的事件 (Finalize)。
     * @param event 最终事件信息。
     * @param videoOutput 录制使用的输出目标。
     * @param onRecordingFinalized 录制最终结束时的清理回调。
     * @param callback 最终结果回调。
     */
    private fun handleVideoRecordEventFinalize(
        event: VideoRecordEvent.Finalize,
        videoOutput: VideoOutputTarget,
        onRecordingFinalized: () -> Unit,
        callback: (String?, String?) -> Unit
    ) {
        // The state is reset before any callbacks run, so isRecording already reads false and a
        // new start can claim the slot from inside them.
        recordingState.set(RecordingState.IDLE)
        activeRecording = null
        lastDurationSecond = -1L
        onRecordingStateChanged?.invoke("idle")

        // 正在卸载时仍处理输出文件，但不再回调
        if (!prepareForUnload.get()) {
            // This cleanup runs before the result callback.
            onRecordingFinalized()
        }

        val error = event.error
        val outputUri = event.outputResults.outputUri
        // Hitting the duration or size limit counts as success, because the file holds what was
        // recorded up to that limit.
        val isRecordingCompleted =
            error == VideoRecordEvent.Finalize.ERROR_NONE ||
            error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED ||
            error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED

        if (isRecordingCompleted) {
            // The legacy scan happens only when the target asks for it and has a local file.
            if (videoOutput.scanLegacyAlbum) {
                val localFile = videoOutput.localFile
                if (localFile != null) {
                    fileManager.scanLegacyVideo(localFile)
                }
            }
            // A null result is still reported, as an error, even though the recording itself
            // succeeded.
            val videoPath = fileManager.resolveVideoResult(videoOutput, outputUri)
            if (!prepareForUnload.get()) {
                if (videoPath != null) {
                    callback(videoPath, null)
                } else {
                    callback(null, "录像完成但未获得输出地址")
                }
            }
        } else {
            // Only the codes listed in shouldDeleteOutput remove the output; any other failure
            // code leaves it in place.
            if (shouldDeleteOutput(error)) {
                fileManager.deleteVideoOutput(videoOutput, outputUri)
            }
            if (!prepareForUnload.get()) {
                // The cause's message is preferred, and the numeric CameraX code is the fallback.
                val message = event.cause?.message ?: "CameraX 错误码 $error"
                callback(null, "录制失败: $message")
            }
        }
    }

    /**
     * 发送录制时长更新回调 (防止频繁调用)。
     * @param recordedDurationNanos 当前已录制的时长（纳秒）。
     */
    private fun emitDuration(recordedDurationNanos: Long) {
        // Integer division truncates, so 2_999_999_999 ns becomes 2 and the callback only ever
        // receives whole-second values.
        val recordedSeconds = recordedDurationNanos / 1_000_000_000L
        if (recordedSeconds != lastDurationSecond) {
            lastDurationSecond = recordedSeconds
            onRecordingDurationUpdate?.invoke(recordedSeconds.toDouble())
        }
    }

    /**
     * 停止视频录制。
     */
    fun stopRecording() {
        // A PAUSED recording also counts as recording here.
        val wasRecording = recordingState.get() != RecordingState.IDLE
        val recording = activeRecording
        if (recording != null) {
            // stop() only requests the end; the state stays set until the Finalize event resets
            // it.
            recording.stop()
        } else if (wasRecording) {
            // When the state is claimed but there is no recording handle, the state is forced back
            // to IDLE so later starts are not blocked.
            recordingState.set(RecordingState.IDLE)
        }
        // The error is raised only when the state was IDLE; the forced reset above reports
        // nothing.
        if (!wasRecording) {
            errorCallback?.invoke("录制未在进行中")
        }
    }

    /**
     * 暂停视频录制。
     */
    fun pauseRecording() {
        setRecordingPaused(paused = true)
    }

    /**
     * 恢复视频录制。
     */
    fun resumeRecording() {
        setRecordingPaused(paused = false)
    }

    /**
     * 设置录制暂停/恢复状态。
     * @param paused true 表示暂停，false 表示恢复。
     */
    private fun setRecordingPaused(paused: Boolean) {
        val state = recordingState.get()
        val recording = activeRecording
        // Both checks are needed because the state and the handle are updated separately.
        if (state == RecordingState.IDLE || recording == null) {
            errorCallback?.invoke("录制未在进行中")
            return
        }
        // Pausing while already PAUSED, or resuming while RECORDING, is reported as an error and
        // CameraX is not called.
        if ((state == RecordingState.PAUSED) == paused) {
            errorCallback?.invoke(if (paused) "录制已经暂停" else "录制未暂停")
            return
        }
        try {
            // The state flips later, when the matching Pause or Resume event arrives.
            if (paused) {
                recording.pause()
            } else {
                recording.resume()
            }
        } catch (throwable: IllegalStateException) {
            errorCallback?.invoke("${if (paused) "暂停" else "继续"}录制失败: ${throwable.message}")
        }
    }

    /**
     * 检查录制是否正在进行。
     * @return true 如果录制正在进行。
     */
    val isRecording: Boolean get() = recordingState.get() != RecordingState.IDLE

    /**
     * 检查录制是否处于暂停状态。
     * @return true 如果录制已暂停。
     */
    val isRecordingPaused: Boolean get() = recordingState.get() == RecordingState.PAUSED

    /**
     * 计算录制时长限制（毫秒）。
     * @param videoMaxDurationSeconds 最大时长（秒），0 或负数表示无限制。
     * @return 录制时长限制（毫秒），如果无限制则返回 0。
     */
    private fun durationLimitMillis(videoMaxDurationSeconds: Double): Long {
        // NaN, infinities, zero and negative values all mean no limit and return 0.
        if (!videoMaxDurationSeconds.isFinite() || videoMaxDurationSeconds <= 0) {
            return 0L
        }
        // coerceAtLeast keeps a tiny positive value from meaning unlimited: 0.0004 seconds
        // truncates to 0 ms and becomes 1 ms.
        return (videoMaxDurationSeconds * 1000.0).toLong().coerceAtLeast(1L)
    }

    /**
     * 判断录制失败时是否需要删除输出文件。
     * 仅在未知错误、录制器错误、编码失败或无有效数据时清理残缺文件。
     * @param error Finalize 事件里的错误码。
     * @return true 表示需要删除已创建或已生成的目标文件。
     */
    private fun shouldDeleteOutput(error: Int): Boolean {
        return error == VideoRecordEvent.Finalize.ERROR_UNKNOWN ||
            error == VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR ||
            error == VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED ||
            error == VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA
    }

    /**
     * 准备销毁，停止录制并清理资源。
     */
    fun prepareForUnload() {
        // Second and later calls return at once.
        if (!prepareForUnload.compareAndSet(false, true)) {
            return
        }
        // The state is set to IDLE before stop() so isRecording reads false at once. The Finalize
        // event still runs and resolves or deletes the output, but without callbacks.
        recordingState.set(RecordingState.IDLE)
        activeRecording?.stop()
        // With these cleared, later events no longer reach the caller's listeners.
        errorCallback = null
        onRecordingDurationUpdate = null
        onRecordingStateChanged = null
    }

    /**
     * 设置错误回调。
     * @param callback (String: errorMessage) -> Unit
     */
    fun setErrorCallback(callback: (String) -> Unit) {
        this.errorCallback = callback
    }

    /**
     * 设置录制时长更新回调。
     * @param callback (Double: durationInSeconds) -> Unit
     */
    fun setDurationCallback(callback: (Double) -> Unit) {
        this.onRecordingDurationUpdate = callback
    }

    /**
     * 设置录制状态变化回调。
     * @param callback (String: state) -> Unit
     */
    fun setStateCallback(callback: (String) -> Unit) {
        this.onRecordingStateChanged = callback
    }

    /**
     * 检查录制音频所需的权限。
     * @return true 如果已获得 RECORD_AUDIO 权限。
     */
    private fun hasAudioPermission(): Boolean {
        // The permission is checked anew on each start, so a grant made between recordings takes
        // effect on the next one.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }
}
