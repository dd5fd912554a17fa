/*
 * Pairs CameraX OutputOptions with an optional local file and an album-scan flag.
 */
package uts.sdk.modules.rdCamera

import androidx.camera.video.OutputOptions

import java.io.File

data class VideoOutputTarget(
    val outputOptions: OutputOptions,
    val localFile: File?,
    val scanLegacyAlbum: Boolean
)
