/*
 * Runs the component on a device whose maker is Xiaomi. It checks that such a device's photo
 * reaches the page already turned upright, and that PhotoResultHandler refuses a delivery once its
 * executor has been shut down. The maker is set before any host or component exists in the test.
 */
package uts.sdk.modules.rdCamera

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import example.PageHost
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** A Xiaomi-family device, in a sandbox of its own: CameraDeviceCompat reads the maker once. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["uts.sdk.modules.rdCamera"])
class XiaomiPhotoTest {
    @Before
    fun xiaomi() = ShadowBuild.setManufacturer("Xiaomi")

    @Test
    fun thePhotoIsTurnedUprightBeforeItIsDelivered() {
        // The host is created inside the test rather than as a field, so it comes after the
        // @Before setup, and finally closes it even when an assert fails.
        val host = PageHost()
        try {
            host.grant("CAMERA")
            host.load()
            host.await("onCameraReady", 5000)
            host.call("capturePhoto", listOf("false"))
            val file = File(host.await("onPhotoCaptured", 5000)!!["path"] as String)
            // Width 1080 rather than the 1920 seen in JobsTest, plus an UNDEFINED tag, shows the
            // picture was turned upright before delivery.
            assertEquals(1080, BitmapFactory.decodeFile(file.path).width)
            assertEquals(ExifInterface.ORIENTATION_UNDEFINED, ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        } finally {
            host.close()
        }
    }

    @Test
    fun aPhotoDeliveredAfterUnloadIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        // The executor is shut down before use, as after unload. The file need not exist, because
        // the delivery is refused.
        val executor = Executors.newSingleThreadExecutor().apply { shutdown() }
        var result: Pair<String?, String?>? = null
        PhotoResultHandler(executor, Handler(Looper.getMainLooper()), CameraFileManager(context))
            .deliver(File(context.cacheDir, "a.jpg"), false, 80, {}) { path, error -> result = path to error }
        // The refusal arrives within deliver itself: a null path together with the unloading
        // message.
        assertEquals(null to "相机正在卸载", result)
    }
}
