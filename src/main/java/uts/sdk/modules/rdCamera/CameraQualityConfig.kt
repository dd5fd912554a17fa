/*
 * Holds one quality preset: JPEG quality, photo resolution mode and video quality.
 */
package uts.sdk.modules.rdCamera

import androidx.camera.video.Quality

internal data class CameraQualityConfig(
	val jpegQuality: Int,
	val fastPhotoResolution: Boolean,
	val videoQuality: Quality
)
