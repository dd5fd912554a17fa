/*
 * Drives the camera component end to end through PageHost, as a page would: each test grants or
 * answers permissions, loads the view, calls @JSMethod methods by name with text arguments and
 * waits for the events they fire. Events are read in order, because host.await only looks past the
 * last event it returned, so a test's detail calls must follow the order in which the component
 * emits them. The cameras, encoders and pictures below the component come from the standin
 * package, so sizes, sensor orientations and flash support are those set up there.
 */
package uts.sdk.modules.rdCamera

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.exifinterface.media.ExifInterface
import example.PageHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.FrameMaker
import standin.MediaStoreProvider
import standin.ShadowVideoEncoder

/** One test a job, through the component as the page joins it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity, host
     * and component.
     */
    private val host = PageHost()

    /**
     * Unloads the page, then blocks until the shared ProcessCameraProvider has shut down.
     */
    @After
    fun close() = host.close()

    /**
     * CAMERA is granted before load, so no dialog is raised and no queued answer is used up. The
     * test fails if onCameraReady does not come within 5 s.
     */
    private fun ready() {
        host.grant("CAMERA")
        host.load()
        assertNotNull(host.await("onCameraReady", 5000))
    }

    private fun call(method: String, vararg args: Any) = host.call(method, args.map { it.toString() })

    /**
     * Throws rather than returning null, so a missing event fails the test under its own name.
     */
    private fun detail(event: String, ms: Long = 5000) = host.await(event, ms) ?: error("no $event")

    /**
     * Success and failure both come back as onPhotoCaptured, so refusals are checked through the
     * message in the same detail.
     */
    private fun photo(saveToAlbum: Boolean = false): Map<String, Any> {
        call("capturePhoto", saveToAlbum)
        return detail("onPhotoCaptured")
    }

    /**
     * The arguments are album, sound and the longest duration in seconds. The default of 0 puts no
     * limit on the recording, which runs on until stopRecording in the tests below.
     */
    private fun record(seconds: Double = 0.0) {
        call("startRecording", false, false, seconds)
        assertEquals("recording", detail("onRecordingStateChange")["state"])
    }

    /**
     * Reads the back camera's torch LiveData value. Callers poll it inside host.run, because
     * changes arrive only as the main looper runs.
     */
    private fun torch() = ProcessCameraProvider.getInstance(host.activity).get()
        .getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA).torchState.value

    @Test
    fun loadAsksForTheCameraAndStartsOnceAllowed() {
        // Nothing is granted, so load raises the permission dialog; PageHost takes this answer and
        // grants CAMERA.
        host.answers.add(true)
        host.load()
        assertNotNull(host.await("onCameraReady", 5000))
    }

    @Test
    fun aRefusedCameraIsReported() {
        host.answers.add(false)
        host.load()
        assertEquals("相机权限被拒绝", detail("onError", 3000)["message"])
        // After a refusal, no onCameraReady may appear within one further second.
        assertFalse(host.run(1000) { host.events.any { it.first == "onCameraReady" } })
    }

    @Test
    fun stopUnbindsAndStartBindsAgain() {
        ready()
        // Once stopCamera has run, a capture is refused as not ready. startCamera must then fire a
        // second onCameraReady, which await finds because it looks past the first one.
        call("stopCamera")
        assertEquals("拍照管线未就绪", photo()["message"])
        call("startCamera")
        assertNotNull(host.await("onCameraReady", 5000))
    }

    @Test
    fun photoIsAJpegWithItsOrientationAndAnAlbumCopy() {
        host.grant("CAMERA")
        host.load()
        // A capture made before onCameraReady is refused.
        assertEquals("拍照管线未就绪", photo()["message"])
        assertNotNull(host.await("onCameraReady", 5000))
        val result = photo(saveToAlbum = true)
        assertTrue(host.events.any { it.first == "onPhotoCaptureStarted" })
        assertEquals(true, result["success"])
        val file = File(result["path"] as String)
        // Width 1920 means the back camera's 16:9 picture is stored unturned, and the ROTATE_90
        // tag carries the back sensor's 90 degrees.
        assertEquals(1920, BitmapFactory.decodeFile(file.path).width)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        val copy = File(MediaStoreProvider.root, "Pictures/RdCamera/${file.name}")
        // The album copy is written in the background, so the test polls until its length matches
        // the file's.
        assertTrue(host.run(3000) { copy.length() == file.length() })
    }

    @Test
    fun recordingFinishesWithAFileAndRefusesASecondStartOrASwitch() {
        ready()
        record()
        // A second start is answered through onRecordingFinished, while switchCamera reports
        // through onError.
        call("startRecording", false, false, 0)
        assertEquals("正在录制中", detail("onRecordingFinished")["message"])
        call("switchCamera")
        assertEquals("录制过程中不能切换摄像头", detail("onError")["message"])
        host.run(1500)
        // The first duration update after the onError above reports 1.0 second.
        assertEquals(1.0, detail("onRecordingDurationUpdate")["duration"])
        call("stopRecording")
        // The idle state event comes before onRecordingFinished, which is why the two are awaited
        // in this order.
        assertEquals("idle", detail("onRecordingStateChange")["state"])
        val result = detail("onRecordingFinished")
        assertEquals(true, result["success"])
        assertTrue(File(result["path"] as String).length() > 0)
        assertEquals(true, photo()["success"])
    }

    @Test
    fun maxDurationEndsTheRecordingAndAnAlbumRecordingIsAMediaStoreEntry() {
        ready()
        call("startRecording", true, false, 1)
        val result = detail("onRecordingFinished", 5000)
        assertEquals(true, result["success"])
        assertTrue((result["path"] as String).startsWith("content://media/"))
    }

    @Test
    fun soundNeedsTheMicrophone() {
        ready()
        // The first start asks for the microphone and is denied. The second start asks again, and
        // the allow grants it.
        host.answers.addAll(listOf(false, true))
        call("startRecording", false, true, 0)
        assertEquals("麦克风权限被拒绝", detail("onRecordingFinished")["message"])
        call("startRecording", false, true, 0)
        assertEquals("recording", detail("onRecordingStateChange")["state"])
    }

    @Test
    fun pauseResumeAndStatus() {
        ready()
        // Each wrong-state call is reported through onError, and the recording keeps its state.
        call("pauseRecording")
        assertEquals("录制未在进行中", detail("onError")["message"])
        record()
        call("resumeRecording")
        assertEquals("录制未暂停", detail("onError")["message"])
        call("pauseRecording")
        assertEquals("paused", detail("onRecordingStateChange")["state"])
        assertEquals(true, call("getRecordingPauseStatus"))
        call("pauseRecording")
        assertEquals("录制已经暂停", detail("onError")["message"])
        call("resumeRecording")
        assertEquals("recording", detail("onRecordingStateChange")["state"])
        assertEquals(true, call("getRecordingStatus"))
        call("stopRecording")
        detail("onRecordingFinished")
        assertEquals(false, call("getRecordingStatus"))
    }

    @Test
    fun theFrontCameraTakesThePhotoAfterASwitchAndRecords() {
        host.prop("cameraPosition", "front")
        ready()
        // The front camera (sensor at 270) tags its photo TRANSVERSE, while the back camera, after
        // the switch, tags ROTATE_90. run(300) gives the rebinding time to finish.
        assertEquals(ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface(photo()["path"] as String).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        call("switchCamera")
        host.run(300)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ExifInterface(photo()["path"] as String).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        call("initCameraPosition", "front")
        host.run(300)
        // The front camera has no flash, so toggleFlash returns false and reports an error.
        assertEquals(false, call("toggleFlash"))
        assertEquals("当前设备不支持闪光灯", detail("onError")["message"])
        record(1.0)
        assertEquals(true, detail("onRecordingFinished")["success"])
    }

    @Test
    fun torchOnTheBackCamera() {
        ready()
        // On the back camera toggleFlash returns true, but the torch state changes asynchronously,
        // hence the polling.
        assertEquals(true, call("toggleFlash"))
        assertTrue(host.run(2000) { torch() == TorchState.ON })
        call("setTorchMode", "off")
        assertTrue(host.run(2000) { torch() == TorchState.OFF })
        call("setTorchMode", "on")
        assertTrue(host.run(2000) { torch() == TorchState.ON })
    }

    @Test
    fun scaleTypes() {
        // Index 1 gives FIT_START for both views. Index 4 gives FILL_START and CENTER_CROP. Index
        // 9 falls back to FIT_CENTER. Child 0 is the PreviewView and child 1 the ImageView.
        host.prop("scaleType", "1")
        ready()
        val view = host.component!!.`$el`!!
        val preview = view.getChildAt(0) as PreviewView
        val postview = view.getChildAt(1) as ImageView
        assertEquals(PreviewView.ScaleType.FIT_START to ImageView.ScaleType.FIT_START, preview.scaleType to postview.scaleType)
        call("changeScaleType", 4)
        assertEquals(PreviewView.ScaleType.FILL_START to ImageView.ScaleType.CENTER_CROP, preview.scaleType to postview.scaleType)
        call("changeScaleType", 9)
        assertEquals(PreviewView.ScaleType.FIT_CENTER to ImageView.ScaleType.FIT_CENTER, preview.scaleType to postview.scaleType)
    }

    @Test
    fun qualityPresetsReachTheNextPhotoAndRecording() {
        host.prop("photoQuality", "low")
        ready()
        photo()
        // FrameMaker records each JPEG quality asked for: low gives 30 and medium gives 60. The
        // medium preset also records at a height of 720.
        assertEquals(30, FrameMaker.jpegQualities.last())
        host.prop("photoQuality", "medium")
        host.run(300)
        photo()
        assertEquals(60, FrameMaker.jpegQualities.last())
        record()
        host.run(300)
        assertEquals(720, ShadowVideoEncoder.frameSize!!.height)
    }

    @Test
    fun unloadReleasesTheCameraAndRefusesLaterCalls() {
        ready()
        record()
        // After prepareForUnload, both captures and recordings are refused with the unloading
        // message, the running recording no longer counts, and the back camera reaches CLOSED.
        call("prepareForUnload")
        assertEquals("相机正在卸载", photo()["message"])
        call("startRecording", false, false, 0)
        assertEquals("相机正在卸载", detail("onRecordingFinished")["message"])
        assertEquals(false, call("getRecordingStatus"))
        val camera = ProcessCameraProvider.getInstance(host.activity).get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)
        assertTrue(host.run(3000) { camera.cameraState.value?.type == CameraState.Type.CLOSED })
    }

    /**
     * Recordings that do not go to the album are written as .mp4 files in cacheDir.
     */
    private fun cachedVideos() = host.activity.cacheDir.listFiles { f -> f.name.endsWith(".mp4") }!!.toList()

    @Test
    fun maxDurationOfNaNIsNoLimitAndATinyOneStillEndsTheRecording() {
        ready()
        // A NaN limit records with no limit: nothing finishes in 1.5 s. A limit of 0.0004 s still
        // ends the recording within 3 s.
        record(Double.NaN)
        assertFalse(host.run(1500) { host.events.any { it.first == "onRecordingFinished" } })
        call("stopRecording")
        assertEquals(true, detail("onRecordingFinished")["success"])
        record(0.0004)
        assertEquals(true, detail("onRecordingFinished", 3000)["success"])
    }

    @Test
    fun aRecordingWithNoDataIsDeletedAndAnInterruptedOneKept() {
        ready()
        // Stopping at once leaves no data, so the result fails and the cache file is deleted. A
        // recording cut off by stopCamera fails with the failure message, but its file is kept.
        call("startRecording", false, false, 0)
        call("stopRecording")
        assertEquals(false, detail("onRecordingFinished")["success"])
        assertEquals(emptyList<File>(), cachedVideos())
        record()
        host.run(500)
        call("stopCamera")
        assertTrue((detail("onRecordingFinished")["message"] as String).startsWith("录制失败"))
        assertEquals(1, cachedVideos().size)
    }
}
