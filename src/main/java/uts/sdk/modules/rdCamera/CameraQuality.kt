/*
 * Maps a quality name to a fixed preset of JPEG quality, photo resolution mode and video quality.
 */
package uts.sdk.modules.rdCamera

import androidx.camera.video.Quality

internal object CameraQuality {
	val DEFAULT_CONFIG = CameraQualityConfig(
		jpegQuality = 80,
		fastPhotoResolution = true,
		videoQuality = Quality.FHD
	)

	private val LOW_CONFIG = CameraQualityConfig(
		jpegQuality = 30,
		fastPhotoResolution = true,
		videoQuality = Quality.SD
	)

	private val MEDIUM_CONFIG = CameraQualityConfig(
		jpegQuality = 60,
		fastPhotoResolution = true,
		videoQuality = Quality.HD
	)

	private val PHOTO_CONFIG = CameraQualityConfig(
		jpegQuality = 100,
		fastPhotoResolution = false,
		videoQuality = Quality.UHD
	)

	fun config(quality: String): CameraQualityConfig {
		// Matching is exact and case-sensitive, so "Low" or any unknown name falls back to the
		// 80/FHD default.
		return when (quality) {
			"low" -> LOW_CONFIG
			"medium" -> MEDIUM_CONFIG
			"photo" -> PHOTO_CONFIG
			else -> DEFAULT_CONFIG
		}
	}
}
