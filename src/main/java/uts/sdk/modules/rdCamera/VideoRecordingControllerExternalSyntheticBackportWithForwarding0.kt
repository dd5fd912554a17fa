package uts.sdk.modules.rdCamera

/**
 * 合成后向移植（使用转发）对象类。
 */
class VideoRecordingControllerExternalSyntheticBackportWithForwarding0 {
}
