/*
 * Creates output targets for captured photos and videos and moves finished media into the shared
 * gallery. Files get unique names from one shared counter seeded with the clock, and they go to
 * the app cache directory unless a recording goes straight to MediaStore, or below API 29 into the
 * shared Movies/RdCamera folder. The VideoOutputTarget from createVideoOutput is passed back to
 * resolveVideoResult or deleteVideoOutput. Its localFile tells those methods whether the output is
 * a file or a MediaStore entry.
 */
package uts.sdk.modules.rdCamera

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.camera.video.FileOutputOptions
import androidx.camera.video.MediaStoreOutputOptions

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

internal class CameraFileManager(private val context: Context) {
	fun createPhotoFile(): File = createFile(PHOTO_EXTENSION)

	private fun createVideoFile(): File = createFile(VIDEO_EXTENSION)

	private fun createFile(extension: String): File {
		return File(context.cacheDir, nextFileName(extension))
	}

	private fun nextFileName(extension: String): String {
		// Names look like rd_camera_<n>.mp4. The counter is atomic and only grows, so names do not
		// repeat within a process, even when calls race.
		return "$FILENAME_PREFIX${fileSequence.incrementAndGet()}$extension"
	}

	fun createVideoOutput(saveToAlbum: Boolean, durationLimitMillis: Long): VideoOutputTarget {
		// On API 29 and later, an album recording is written straight into MediaStore, so no cache
		// file is made.
		if (saveToAlbum && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val displayName = nextFileName(VIDEO_EXTENSION)
			val values = ContentValues().apply {
				put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
				put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
				put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/RdCamera")
			}

			val builder = MediaStoreOutputOptions.Builder(
				context.contentResolver,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI
			).setContentValues(values)
			// A limit of zero or below leaves the recording unbounded.
			if (durationLimitMillis > 0) {
				builder.setDurationLimitMillis(durationLimitMillis)
			}
			// saveToAlbum is reported as false here because the entry is already being written in
			// the album itself.
			return VideoOutputTarget(
				outputOptions = builder.build(),
				localFile = null,
				scanLegacyAlbum = false
			)
		}

		val file = if (saveToAlbum) {
			File(legacyAlbumDirectory(Environment.DIRECTORY_MOVIES), nextFileName(VIDEO_EXTENSION))
		} else {
			createVideoFile()
		}
		val builder = FileOutputOptions.Builder(file)
		if (durationLimitMillis > 0) {
			builder.setDurationLimitMillis(durationLimitMillis)
		}
		// Below API 29 an album recording goes to a file in the shared folder, to be scanned when it
		// is finished; when no album copy is wanted, it goes to a cache file. The caller's
		// saveToAlbum is passed through unchanged.
		return VideoOutputTarget(
			outputOptions = builder.build(),
			localFile = file,
			scanLegacyAlbum = saveToAlbum
		)
	}

	fun resolveVideoResult(target: VideoOutputTarget, outputUri: Uri): String? {
		// A local file's path wins. Otherwise the MediaStore URI string is returned, or null when
		// the recorder reported Uri.EMPTY.
		return target.localFile?.absolutePath ?: outputUri.takeIf { it != Uri.EMPTY }?.toString()
	}

	fun deleteVideoOutput(target: VideoOutputTarget, outputUri: Uri) {
		target.localFile?.delete()
		// MediaStore rows are removed only when there was no local file, so a file-backed
		// recording never triggers a resolver delete.
		if (target.localFile == null && outputUri != Uri.EMPTY) {
			context.contentResolver.delete(outputUri, null, null)
		}
	}

	@Throws(IOException::class)
	fun savePhotoToGallery(file: File) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			copyToMediaStore(
				file = file,
				collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				mimeType = "image/jpeg",
				relativePath = "Pictures/RdCamera"
			)
			return
		}

		// Older releases have no relative-path insert, so the cache file is copied into the shared
		// Pictures/RdCamera folder and the copy is handed to the media scanner.
		val albumFile = file.copyTo(File(legacyAlbumDirectory(Environment.DIRECTORY_PICTURES), file.name))
		MediaScannerConnection.scanFile(
			context,
			arrayOf(albumFile.absolutePath),
			arrayOf("image/jpeg"),
			null
		)
	}

	fun scanLegacyVideo(file: File) {
		MediaScannerConnection.scanFile(
			context,
			arrayOf(file.absolutePath),
			arrayOf("video/mp4"),
			null
		)
	}

	@Throws(IOException::class)
	private fun legacyAlbumDirectory(type: String): File {
		val directory = File(Environment.getExternalStoragePublicDirectory(type), ALBUM_FOLDER)
		if (!directory.isDirectory && !directory.mkdirs()) {
			throw IOException("创建相册文件失败")
		}
		return directory
	}

	@Throws(IOException::class)
	private fun copyToMediaStore(
		file: File,
		collection: Uri,
		mimeType: String,
		relativePath: String
	) {
		val resolver = context.contentResolver
		val values = ContentValues().apply {
			put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
			put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
			put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
			// IS_PENDING hides the entry from other apps until the copy finishes and the flag is
			// cleared.
			put(MediaStore.MediaColumns.IS_PENDING, 1)
		}
		val uri = resolver.insert(collection, values)
			?: throw IOException("创建相册文件失败")
		try {
			resolver.openOutputStream(uri, "w")?.use { output ->
				FileInputStream(file).buffered(FILE_BUFFER_SIZE).use { input -> input.copyTo(output, FILE_BUFFER_SIZE) }
			} ?: throw IOException("打开相册文件失败")
			val completedValues = ContentValues().apply {
				put(MediaStore.MediaColumns.IS_PENDING, 0)
			}
			resolver.update(uri, completedValues, null, null)
		} catch (e: Exception) {
			// Any failure removes the half-written entry before rethrowing, so the gallery does
			// not keep a partial image.
			resolver.delete(uri, null, null)
			throw e
		}
	}

	companion object {
		private const val FILENAME_PREFIX = "rd_camera_"
		private const val ALBUM_FOLDER = "RdCamera"
		private const val PHOTO_EXTENSION = ".jpg"
		private const val VIDEO_EXTENSION = ".mp4"
		private const val FILE_BUFFER_SIZE = 64 * 1024
		private val fileSequence = AtomicLong(System.currentTimeMillis())
	}
}
