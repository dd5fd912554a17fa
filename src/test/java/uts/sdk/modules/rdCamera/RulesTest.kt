/*
 * Calls the component's helpers directly, with no page loaded: building result events, quality
 * presets, CameraFileManager's video and album outputs, PhotoOrientationNormalizer and
 * PhotoResultHandler. Each test uses the application context and its own CameraFileManager. Only
 * tests that touch MediaStore register MediaStoreProvider under the "media" authority.
 */
package uts.sdk.modules.rdCamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.exifinterface.media.ExifInterface
import androidx.exifinterface.media.ExifInterface.*
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.util.ReflectionHelpers
import standin.MediaStoreProvider

/** The rules, branches and error paths that the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val files = CameraFileManager(context)

    @Test
    fun resultEventGivesTheErrorPrecedenceAndLeavesOutANullPath() {
        // A component with no instance is enough here, because _buildResultEvent only builds a
        // map.
        val component = RdCameraComponent(null, null, null)
        // An error wins: success is false and the error is the message, even with a path given. A
        // null path leaves the "path" key out, and success is then true.
        assertEquals(mapOf("detail" to mapOf("success" to false, "message" to "e")), component._buildResultEvent("e", "/a.jpg", "ok"))
        assertEquals(mapOf("detail" to mapOf("success" to true, "message" to "ok")), component._buildResultEvent(null, null, "ok"))
    }

    @Test
    fun qualityNamesMatchExactlyAndFallBackToTheDefault() {
        // Names match case-sensitively, so "Low" gets DEFAULT_CONFIG. The values are the photo
        // quality, a flag and the video Quality.
        assertEquals(CameraQualityConfig(100, false, Quality.UHD), CameraQuality.config("photo"))
        assertEquals(CameraQuality.DEFAULT_CONFIG, CameraQuality.config("Low"))
        assertEquals(CameraQualityConfig(80, true, Quality.FHD), CameraQuality.config("high"))
    }

    @Test
    fun videoOutputsAreCacheFilesOrMediaStoreEntriesAndResolveAndDeleteAsSuch() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // A cache output is a file directly in cacheDir, and the duration limit is passed through
        // unchanged.
        val cached = files.createVideoOutput(saveToAlbum = false, durationLimitMillis = 0)
        val file = cached.localFile!!
        assertEquals(context.cacheDir, file.parentFile)
        assertEquals(0L, (cached.outputOptions as FileOutputOptions).durationLimitMillis)
        // At the test's default SDK, an album output has no local file and is not scanned; it goes
        // to Movies/RdCamera through MediaStore.
        val album = files.createVideoOutput(saveToAlbum = true, durationLimitMillis = 1500)
        assertNull(album.localFile)
        assertFalse(album.scanLegacyAlbum)
        val options = album.outputOptions as MediaStoreOutputOptions
        assertEquals(1500L, options.durationLimitMillis)
        assertEquals("Movies/RdCamera", options.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        val uri = context.contentResolver.insert(options.collectionUri, options.contentValues)!!
        context.contentResolver.openOutputStream(uri)!!.use { it.write(1) }
        // A cache output resolves to its file path whatever uri is passed. An album output
        // resolves to the uri's text, and Uri.EMPTY gives null.
        assertEquals(file.path, files.resolveVideoResult(cached, uri))
        assertEquals(uri.toString(), files.resolveVideoResult(album, uri))
        assertNull(files.resolveVideoResult(album, Uri.EMPTY))

        file.writeText("video")
        // Deleting a cache output removes only its file, and the MediaStore entry still reads back
        // its one byte. Deleting an album output removes the entry, so opening it throws.
        files.deleteVideoOutput(cached, uri)
        assertFalse(file.exists())
        assertEquals(1, context.contentResolver.openInputStream(uri)!!.use { it.readBytes().size })
        files.deleteVideoOutput(album, uri)
        assertThrows(Exception::class.java) { context.contentResolver.openInputStream(uri) }
    }

    @Test
    fun belowApi29AlbumPhotosAndRecordingsGoToTheSharedFoldersAndAreScanned() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to P through reflection, and the finally block restores it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val photo = File(context.cacheDir, "legacy.jpg").apply { writeText("jpeg") }
            // Below 29, an album photo is copied into Pictures/RdCamera and handed to the media
            // scanner. An album recording instead gets a local file in Movies/RdCamera, marked for
            // scanning.
            files.savePhotoToGallery(photo)
            val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RdCamera/legacy.jpg")
            assertEquals("jpeg", copy.readText())
            assertEquals(setOf(copy.absolutePath), ShadowMediaScannerConnection.getSavedPaths())

            val album = files.createVideoOutput(saveToAlbum = true, durationLimitMillis = 0)
            assertTrue(album.scanLegacyAlbum)
            assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "RdCamera"), album.localFile!!.parentFile)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /** A 40x20 stored picture, white in its top left corner, saved with the given orientation. */
    private fun storedPhoto(orientation: Int): File {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            // The 10x5 white block marks the stored top left corner. Quality 100 keeps its colour
            // near white after JPEG.
            drawColor(Color.BLUE)
            drawRect(0f, 0f, 10f, 5f, Paint().apply { color = Color.WHITE })
        }
        val file = File(context.cacheDir, "photo$orientation.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(file).apply { setAttribute(TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file
    }

    @Test
    fun eachOrientationIsTurnedUpright() {
        // orientation to the upright size and the corner where the stored top left ends up
        val expected = mapOf(
            ORIENTATION_FLIP_HORIZONTAL to listOf(40, 20, 1, 0), ORIENTATION_ROTATE_180 to listOf(40, 20, 1, 1),
            ORIENTATION_FLIP_VERTICAL to listOf(40, 20, 0, 1), ORIENTATION_TRANSPOSE to listOf(20, 40, 0, 0),
            ORIENTATION_ROTATE_90 to listOf(20, 40, 1, 0), ORIENTATION_TRANSVERSE to listOf(20, 40, 1, 1),
            ORIENTATION_ROTATE_270 to listOf(20, 40, 0, 1),
        )
        for ((orientation, upright) in expected) {
            val file = storedPhoto(orientation)
            PhotoOrientationNormalizer.normalizeIfNeeded(file, 80)
            val (width, height, right, bottom) = upright
            val bitmap = BitmapFactory.decodeFile(file.path)
            assertEquals("$orientation", width to height, bitmap.width to bitmap.height)
            // Samples two pixels inside the expected corner, within the white block. Red above 200
            // means white, while the blue centre has red below 80.
            val corner = bitmap.getPixel(if (right == 1) width - 3 else 2, if (bottom == 1) height - 3 else 2)
            assertTrue("$orientation", Color.red(corner) > 200)
            assertTrue("$orientation", Color.red(bitmap.getPixel(width / 2, height / 2)) < 80)
            // After normalizing, the orientation tag is UNDEFINED, so a viewer does not turn the
            // picture again.
            assertEquals(ORIENTATION_UNDEFINED, ExifInterface(file).getAttributeInt(TAG_ORIENTATION, 0))
        }
    }

    @Test
    fun aPhotoThatDoesNotDecodeIsLeftIntact() {
        val whole = storedPhoto(ORIENTATION_ROTATE_90).readBytes()
        // SOI, then the EXIF segment alone, then EOI: the orientation reads, the picture does not.
        val exifEnd = 4 + ((whole[4].toInt() and 0xff) shl 8 or (whole[5].toInt() and 0xff))
        val bytes = whole.copyOf(exifEnd) + byteArrayOf(0xff.toByte(), 0xd9.toByte())
        val file = File(context.cacheDir, "broken.jpg").apply { writeBytes(bytes) }
        // The failure comes out as IOException, the file keeps its bytes, and no other file
        // starting with "broken" is left in cacheDir.
        assertThrows(IOException::class.java) { PhotoOrientationNormalizer.normalizeIfNeeded(file, 80) }
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(listOf("broken.jpg"), context.cacheDir.list()!!.filter { it.startsWith("broken") })
    }

    @Test
    fun aFailedAlbumCopyIsReportedAfterThePathAndAfterUnload() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val executor = Executors.newSingleThreadExecutor()
        val handler = PhotoResultHandler(executor, Handler(Looper.getMainLooper()), files)
        val missing = File(context.cacheDir, "missing.jpg")
        val results = mutableListOf<String?>()
        // The trailing lambda receives the path, and the fourth argument receives the album error.
        // The executor is drained and the main looper idled, so both posted results arrive. The
        // path comes first, then the album failure, and no copy is made.
        handler.deliver(missing, true, 80, { results.add(it) }) { path, _ -> results.add(path) }
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(missing.path, results[0])
        assertTrue(results[1]!!.startsWith("保存照片到相册失败"))
        assertFalse(File(MediaStoreProvider.root, "Pictures/RdCamera/missing.jpg").exists())

        // The executor is now shut down, as after unload. The path is still delivered, and then
        // the album callback gets the unloading message. Both arrive without idling the looper.
        handler.deliver(missing, true, 80, { results.add(it) }) { path, _ -> results.add(path) }
        assertEquals(listOf(missing.path, "相机正在卸载"), results.drop(2))
    }
}
