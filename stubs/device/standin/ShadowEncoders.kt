// Stand-in for the camera device's encoder side: the encoder profiles of the two cameras
// (480p, 720p and 1080p) and the encoders below CameraX's Recorder. A video encoder takes its frames
// from a persistent input surface: each camera frame aimed at it becomes one key-frame output
// buffer, and end of stream closes the track. Like a device's encoder, which takes time to set up, it
// takes its input surface only after the main thread has run what was queued there, such as the bind
// that asked for it. Audio encoders keep Robolectric's pass-through.
package standin

import android.media.CamcorderProfile
import android.media.EncoderProfiles
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(CamcorderProfile::class)
class ShadowEncoderProfiles {
    companion object {
        private val SIZES = mapOf(
            CamcorderProfile.QUALITY_LOW to Size(720, 480),
            CamcorderProfile.QUALITY_480P to Size(720, 480),
            CamcorderProfile.QUALITY_720P to Size(1280, 720),
            CamcorderProfile.QUALITY_1080P to Size(1920, 1080),
            CamcorderProfile.QUALITY_HIGH to Size(1920, 1080),
        )

        @JvmStatic
        @Implementation
        fun hasProfile(cameraId: Int, quality: Int) = quality in SIZES

        @JvmStatic
        @Implementation
        fun getAll(cameraId: String, quality: Int): EncoderProfiles? {
            val size = SIZES[quality] ?: return null
            val bitrate = size.width * size.height * 4
            val video = ReflectionHelpers.callConstructor(
                EncoderProfiles.VideoProfile::class.java,
                *listOf(2, size.width, size.height, 30, bitrate, CodecProfileLevel.AVCProfileBaseline, 0, 8, 0)
                    .map { ClassParameter.from(Int::class.javaPrimitiveType, it) }.toTypedArray(),
            )
            val audio = ReflectionHelpers.callConstructor(
                EncoderProfiles.AudioProfile::class.java,
                *listOf(3, 1, 44100, 96000, CodecProfileLevel.AACObjectLC)
                    .map { ClassParameter.from(Int::class.javaPrimitiveType, it) }.toTypedArray(),
            )
            return ReflectionHelpers.callConstructor(
                EncoderProfiles::class.java,
                ClassParameter.from(Int::class.javaPrimitiveType, 30),
                ClassParameter.from(Int::class.javaPrimitiveType, 2),
                ClassParameter.from(Array<EncoderProfiles.VideoProfile>::class.java, arrayOf(video)),
                ClassParameter.from(Array<EncoderProfiles.AudioProfile>::class.java, arrayOf(audio)),
            )
        }

        /** Registers an AVC and an AAC encoder with the codec list. */
        fun registerEncoders() {
            val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
            val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
            for ((name, format, level) in listOf(
                Triple("standin.avc.encoder", avc, CodecProfileLevel.AVCProfileBaseline to CodecProfileLevel.AVCLevel42),
                Triple("standin.aac.encoder", aac, CodecProfileLevel.AACObjectLC to 0),
            )) {
                val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format)
                    .setIsEncoder(true)
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = level.first; this.level = level.second }))
                if (format == avc) capabilities.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                ShadowMediaCodecList.addCodec(
                    MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                        .setCapabilities(capabilities.build()).build()
                )
            }
        }
    }
}

@Implements(MediaCodec::class)
class ShadowVideoEncoder : ShadowMediaCodec() {
    @RealObject
    lateinit var codec: MediaCodec

    private var input: Surface? = null
    @Volatile private var started = false
    @Volatile private var suspended = false
    @Volatile private var lastTimeUs = 0L
    private val outputs = ConcurrentHashMap<Int, ByteBuffer>()

    companion object {
        /** The frame size of the newest video stream encoded. */
        @Volatile var frameSize: Size? = null
        private val indexes = AtomicInteger(1000)

        @JvmStatic
        @Implementation
        fun createPersistentInputSurface(): Surface = object : Surface() {
            override fun isValid() = true
        }
    }

    private var info: MediaCodecInfo? = null

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        super.__constructor__(name, nameIsType, encoder)
        info = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.firstOrNull {
            it.isEncoder == encoder && (if (nameIsType) name in it.supportedTypes else it.name == name)
        }
    }

    @Implementation
    fun getCodecInfo(): MediaCodecInfo? = info

    @Implementation
    fun getName(): String? = info?.name

    @Implementation
    fun setInputSurface(surface: Surface) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val ran = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post { ran.countDown() }
            ran.await()
        }
        input = surface
        ShadowCameraSession.frameSinks[surface] = { timestamp -> frame(timestamp / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME) }
    }

    private fun frame(timeUs: Long, flags: Int) {
        if (!started || (suspended && flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM)) return
        val index = indexes.incrementAndGet()
        // A coded frame here is a 256th of the frame's pixel count, so the stream's size shows its resolution.
        val format = codec.outputFormat
        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        frameSize = Size(width, height)
        val size = if (flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) 0 else width * height / 256
        outputs[index] = ByteBuffer.wrap(ByteArray(size) { (it + index).toByte() })
        lastTimeUs = maxOf(lastTimeUs, timeUs)
        val info = MediaCodec.BufferInfo().apply { set(0, size, lastTimeUs, flags) }
        ReflectionHelpers.callInstanceMethod<Unit>(
            MediaCodec::class.java, codec, "postEventFromNative",
            ClassParameter.from(Int::class.javaPrimitiveType, 1),
            ClassParameter.from(Int::class.javaPrimitiveType, 2),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
            ClassParameter.from(Any::class.java, info),
        )
    }

    @Implementation
    override fun native_start() {
        super.native_start()
        started = input != null
    }

    @Implementation
    fun signalEndOfInputStream() {
        frame(lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        started = false
    }

    @Implementation
    fun native_stop() {
        started = false
    }

    @Implementation
    fun setParameters(keys: Array<String>, values: Array<Any>) {
        val i = keys.indexOf(MediaCodec.PARAMETER_KEY_SUSPEND)
        if (i >= 0) suspended = values[i] == 1
    }

    @Implementation
    override fun getBuffer(input: Boolean, index: Int): ByteBuffer? =
        (if (input) null else outputs[index]) ?: super.getBuffer(input, index)

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (outputs.remove(index) == null) super.releaseOutputBuffer(index, render)
    }
}

/** The microphone's recording monitor: no other app records, so there is no configuration to report. */
@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
class ShadowRecordingMonitor {
    @Implementation
    fun getMyConfig(configs: List<Any>?): Any? = null
}

/**
 * The muxer, as Robolectric writes it (raw samples, not a playable MP4), but on its own copy of a
 * descriptor it is handed, as a real muxer keeps one: the Recorder closes the gallery's descriptor
 * once the muxer is set up.
 */
@Implements(MediaMuxer::class)
class ShadowOwnDescriptorMuxer : ShadowMediaMuxer() {
    @RealObject
    lateinit var muxer: MediaMuxer

    @ForType(MediaMuxer::class)
    interface MuxerReflector {
        @Direct
        fun setUpMediaMuxer(fd: FileDescriptor, format: Int)
    }

    @Implementation
    fun setUpMediaMuxer(fd: FileDescriptor, format: Int) {
        val streams = ReflectionHelpers.getStaticField<MutableMap<FileDescriptor, FileOutputStream>>(ShadowMediaMuxer::class.java, "fdToStream")
        val own = if (fd in streams) fd else {
            val stream = FileOutputStream(File("/proc/self/fd/${ReflectionHelpers.getField<Int>(fd, "fd")}").canonicalPath)
            stream.fd.also { streams[it] = stream }
        }
        reflector(MuxerReflector::class.java, muxer).setUpMediaMuxer(own, format)
    }
}
