// Stand-in for the camera device: the ImageReader that CameraX captures into. It knows which
// reader owns which surface, and hands out the pictures that the capture session queued for it.
package standin

import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

@Implements(ImageReader::class)
class ShadowCameraImageReader : ShadowImageReader() {
    @RealObject
    lateinit var reader: ImageReader

    private val queued = ConcurrentLinkedQueue<Image>()

    companion object {
        private val owners = Collections.synchronizedMap(WeakHashMap<Surface, ImageReader>())

        fun readerOf(surface: Surface): ImageReader? = owners[surface]

        /** Queues one picture for the reader and posts its image-available event. */
        fun queue(reader: ImageReader, image: Image) {
            Shadow.extract<ShadowCameraImageReader>(reader).queued.add(image)
            ReflectionHelpers.callStaticMethod<Unit>(
                ImageReader::class.java, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Any::class.java, WeakReference(reader)),
            )
        }
    }

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { owners[it] = reader }

    @Implementation
    fun acquireNextImage(): Image? = queued.poll()

    @Implementation
    fun acquireLatestImage(): Image? {
        var image = queued.poll() ?: return null
        while (true) {
            val next = queued.poll() ?: return image
            image.close()
            image = next
        }
    }
}

/** A picture as the camera hands it out: JPEG bytes in one plane. */
class JpegImage(
    private val width: Int,
    private val height: Int,
    private val timestamp: Long,
    bytes: ByteArray,
) : Image() {
    private val plane = object : Plane() {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = buffer
    }

    init {
        mIsImageValid = true
    }

    override fun getFormat() = 0x100
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane)
    override fun close() {
        mIsImageValid = false
    }
}
