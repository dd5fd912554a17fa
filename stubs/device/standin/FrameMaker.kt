// Stand-in for the camera device: makes each picture by code from the request. The frame is drawn
// (a shade from blue on the back camera or red on the front one to black, a white block in the
// top left corner of the sensor image) and compressed to JPEG at the request's quality.
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import androidx.exifinterface.media.ExifInterface
import java.io.File

object FrameMaker {
    /** The JPEG quality of each picture made, newest last. */
    val jpegQualities = java.util.concurrent.CopyOnWriteArrayList<Int>()

    fun deliver(reader: ImageReader, request: CaptureRequest, timestamp: Long, front: Boolean) {
        if (reader.imageFormat != ImageFormat.JPEG) return
        val quality = request.get(CaptureRequest.JPEG_QUALITY)?.toInt() ?: 95
        val bitmap = Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            val shade = LinearGradient(0f, 0f, reader.width.toFloat(), reader.height.toFloat(),
                if (front) Color.RED else Color.BLUE, Color.BLACK, Shader.TileMode.MIRROR)
            drawPaint(Paint().apply { shader = shade })
            drawRect(0f, 0f, reader.width / 4f, reader.height / 4f, Paint().apply { color = Color.WHITE })
        }
        // As a camera's JPEG encoder does, the request's orientation goes into the EXIF data.
        val file = File.createTempFile("frame", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        bitmap.recycle()
        ExifInterface(file).apply {
            val orientation = when (request.get(CaptureRequest.JPEG_ORIENTATION)) {
                90 -> ExifInterface.ORIENTATION_ROTATE_90
                180 -> ExifInterface.ORIENTATION_ROTATE_180
                270 -> ExifInterface.ORIENTATION_ROTATE_270
                else -> ExifInterface.ORIENTATION_NORMAL
            }
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        jpegQualities.add(quality)
        ShadowCameraImageReader.queue(reader, JpegImage(reader.width, reader.height, timestamp, file.readBytes()))
        file.delete()
    }
}
