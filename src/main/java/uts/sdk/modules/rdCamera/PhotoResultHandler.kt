/*
 * Hands a captured photo's path to the caller and can then copy the photo to the gallery. On
 * devices matched by CameraDeviceCompat, the photo is first normalized on the IO executor.
 * Delivery is then posted to the main handler.
 */
package uts.sdk.modules.rdCamera

import android.os.Handler

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

/**
 * 拍照结果的投递与相册保存。
 *
 * 回调先返回文件路径；相册写入在后台进行，失败时通过 asyncErrorCallback 通知。
 */
internal class PhotoResultHandler(
	private val ioExecutor: ExecutorService,
	private val mainHandler: Handler,
	private val fileManager: CameraFileManager
) {
	fun deliver(
		photoFile: File,
		saveToAlbum: Boolean,
		jpegQuality: Int,
		asyncErrorCallback: (String) -> Unit,
		callback: (String?, String?) -> Unit
	) {
		// Other devices get the result synchronously on the calling thread.
		if (!CameraDeviceCompat.isXiaomiFamily) {
			deliverResult(photoFile, saveToAlbum, asyncErrorCallback, callback)
			return
		}
		try {
			ioExecutor.execute {
				try {
					// Normalization errors, even out-of-memory, are swallowed so the unrotated
					// file is still delivered.
					PhotoOrientationNormalizer.normalizeIfNeeded(photoFile, jpegQuality)
				} catch (e: OutOfMemoryError) {
					// 内存不足时直接使用原始文件。
				} catch (e: Exception) {
					// 规整失败不阻塞拍照结果。
				}
				mainHandler.post {
					deliverResult(photoFile, saveToAlbum, asyncErrorCallback, callback)
				}
			}
		} catch (e: RejectedExecutionException) {
			// A shut-down executor rejects the task, and the caller gets an error instead of a
			// path.
			callback(null, "相机正在卸载")
		}
	}

	private fun deliverResult(
		photoFile: File,
		saveToAlbum: Boolean,
		asyncErrorCallback: (String) -> Unit,
		callback: (String?, String?) -> Unit
	) {
		// The path is delivered before the gallery copy starts, so a later save failure arrives
		// only through asyncErrorCallback.
		callback(photoFile.absolutePath, null)
		if (saveToAlbum) {
			savePhotoInBackground(photoFile, asyncErrorCallback)
		}
	}

	private fun savePhotoInBackground(photoFile: File, asyncErrorCallback: (String) -> Unit) {
		try {
			ioExecutor.execute {
				try {
					fileManager.savePhotoToGallery(photoFile)
				} catch (e: Exception) {
					mainHandler.post {
						asyncErrorCallback("保存照片到相册失败: ${e.message}")
					}
				}
			}
		} catch (e: RejectedExecutionException) {
			asyncErrorCallback("相机正在卸载")
		}
	}
}
