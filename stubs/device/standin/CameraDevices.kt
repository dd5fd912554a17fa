// Stand-in for the camera device below CameraX's Camera2 code, on Robolectric's shadows: two
// cameras, back (with a flash unit, sensor at 90) and front (no flash, sensor at 270), each with
// 16:9 and 4:3 output sizes. The frames and pictures come from FrameMaker.
package standin

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import android.graphics.Rect
import androidx.camera.core.processing.DefaultSurfaceProcessor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Registers two cameras with Robolectric's CameraManager shadow, ids 0 and 1, built by
 * characteristics() with the same six output sizes in three formats and the same sensor, zoom and
 * exposure values, differing only in facing, sensor orientation and flash. install also registers
 * the encoders, file-system stats for the root path and PassThroughProcessor as the surface
 * processor; PageHost calls it before configuring CameraX.
 */
object CameraDevices {
    private val SIZES = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 360), Size(1440, 1080), Size(720, 480), Size(640, 480))
    private const val BLOB = 0x21

    fun install(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90, true))
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false))
        ShadowEncoderProfiles.registerEncoders()
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 19, 1 shl 19)
        DefaultSurfaceProcessor.Factory.setSupplier { PassThroughProcessor() }
    }

    private fun characteristics(facing: Int, orientation: Int, flash: Boolean): CameraCharacteristics {
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (size in SIZES) {
            map.addOutputSize(BLOB, size)
            map.addOutputSize(ImageFormat.YUV_420_888, size)
            map.addOutputSize(ImageFormat.PRIVATE, size)
        }
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = shadowOf(c)
        s.set(CameraCharacteristics.LENS_FACING, facing)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN)
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1440))
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(1920, 1440))
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.0f))
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(0, 0))
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON))
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0)
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0)
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0)
        return c
    }
}
