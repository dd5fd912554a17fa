/*
 * Rewrites a JPEG so its pixels match its EXIF orientation. The image is decoded, transformed with
 * a matrix and re-encoded to a temporary file. The result is then swapped in through a backup
 * rename, so the original photo survives any failed step.
 */
package uts.sdk.modules.rdCamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.IOException

internal object PhotoOrientationNormalizer {
	@Throws(IOException::class)
	fun normalizeIfNeeded(photoFile: File, jpegQuality: Int) {
		val orientation = ExifInterface(photoFile)
			.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
		// Normal or unknown orientations return here without touching the file.
		val matrix = orientationMatrix(orientation) ?: return
		val tempFile = File(photoFile.parentFile, "${photoFile.name}.tmp")
		val backupFile = File(photoFile.parentFile, "${photoFile.name}.bak")
		var decoded: Bitmap? = null
		var rotated: Bitmap? = null
		try {
			decoded = BitmapFactory.decodeFile(photoFile.absolutePath)
				?: throw IOException("无法解码 JPEG")
			rotated = Bitmap.createBitmap(
				decoded,
				0,
				0,
				decoded.width,
				decoded.height,
				matrix,
				false
			)
			// Quality is clamped to 95–100. A preset of 80 is written at 95, and 100 stays 100.
			tempFile.outputStream().use { output ->
				if (!rotated.compress(
						Bitmap.CompressFormat.JPEG,
						jpegQuality.coerceIn(95, 100),
						output
					)
				) {
					throw IOException("JPEG 编码失败")
				}
			}
			// A stale backup is cleared first, so the rename into that name is not blocked by an
			// old file.
			backupFile.delete()
			if (!photoFile.renameTo(backupFile)) {
				throw IOException("无法备份原始照片")
			}
			if (!tempFile.renameTo(photoFile)) {
				backupFile.renameTo(photoFile)
				throw IOException("无法替换旋转后的照片")
			}
			backupFile.delete()
		} finally {
			// If an exception left only the backup, it is renamed back so the photo is not lost.
			if (!photoFile.exists() && backupFile.exists()) {
				backupFile.renameTo(photoFile)
			}
			tempFile.delete()
			// The backup is deleted only once a photo is in place at the original path.
			if (photoFile.exists()) {
				backupFile.delete()
			}
			// createBitmap may return its source bitmap, so this identity check keeps one bitmap
			// from being recycled twice.
			if (rotated !== decoded) {
				rotated?.recycle()
			}
			decoded?.recycle()
		}
	}

	private fun orientationMatrix(orientation: Int): Matrix? {
		return Matrix().apply {
			when (orientation) {
				ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
				ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
				ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
				ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
				ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
					setRotate(180f)
					postScale(-1f, 1f)
				}
				ExifInterface.ORIENTATION_TRANSPOSE -> {
					setRotate(90f)
					postScale(-1f, 1f)
				}
				ExifInterface.ORIENTATION_TRANSVERSE -> {
					setRotate(-90f)
					postScale(-1f, 1f)
				}
				else -> return null
			}
		}
	}
}
