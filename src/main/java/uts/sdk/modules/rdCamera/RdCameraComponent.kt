/*
 * Wraps a native CameraView as a uni-app component. NVLoad builds the view, applies the current
 * scaleType and photoQuality, and connects the view's callbacks to fireEvent calls whose payload
 * sits under a "detail" key. NVLoaded then sets the lens from cameraPosition and starts the camera
 * once the CAMERA permission is held or granted. The JS-callable methods reach the view through
 * the nullable `$el`, so with no view they do nothing or return false. Prop setters store each
 * value and dispatch it to watchers, and `$init` registers watchers only for cameraPosition and
 * photoQuality.
 */
package uts.sdk.modules.rdCamera

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.component.UTSComponent

/**
 * RdCamera 组件实现
 * 负责与uni-app 暴露当前组件需要的属性、事件及方法
 */
class RdCameraComponent : UTSComponent<CameraView> {
    
    /**
     * Read once in NVLoaded to set the starting lens; later changes reach the view through the
     * watcher in `$init`.
     */
    var cameraPosition: String = "back"
    /**
     * Read only when NVLoad creates the view; after that, changeScaleType updates the view
     * directly.
     */
    var scaleType: Number = CameraView.SCALE_TYPE_FILL_CENTER
    var photoQuality: String = "high"
    
    /**
     * 构造器
     * @param instance 当前组件实例
     * @param parent 父组件
     * @param componentData 组件数据
     */
    constructor(instance: UniSDKInstance?, parent: AbsVContainer<*>?, componentData: AbsComponentData<*>?) : super(instance, parent, componentData) {
    }
    
    /**
     * 创建并返回当前组件view
     * 
     * @return CameraView
     */
    override fun NVLoad(): CameraView {
        // `$androidContext` is asserted non-null, so NVLoad throws if the component has no Android
        // context.
        return CameraView(`$androidContext`!!).apply {
            setScaleType(this@RdCameraComponent.scaleType.toInt())
            applyQualityConfig(this@RdCameraComponent.photoQuality)
            // Each callback below wraps its argument as { detail: { key: value } } through
            // _buildDetailEvent, so JS reads event.detail.
            setErrorCallback { message ->
                fireEvent("onError", _buildDetailEvent("message", message))
            }
            setDurationCallback { duration ->
                fireEvent("onRecordingDurationUpdate", _buildDetailEvent("duration", duration))
            }
            setRecordingStateCallback { state ->
                fireEvent("onRecordingStateChange", _buildDetailEvent("state", state))
            }
            setReadyCallback {
                fireEvent("onCameraReady", _buildDetailEvent("message", "相机已就绪"))
            }
            setCaptureStartedCallback {
                fireEvent("onPhotoCaptureStarted", _buildDetailEvent("message", "开始拍照"))
            }
        }
    }

    /**
     * 会在@link{NVLoad}方法执行后调用
     */
    override fun NVLoaded() {
        // The lens is set before startCamera runs on either permission branch below.
        `$el`?.setInitialPosition(cameraPosition)
        val permissions = _uA(
            android.Manifest.permission.CAMERA
        )
        // The host activity is asserted non-null, so this throws when no uni activity is
        // available.
        val activity = UTSAndroid.getUniActivity()!!
        if (UTSAndroid.checkSystemPermissionGranted(activity, permissions)) {
            `$el`?.startCamera()
        } else {
            // If the grant callback reports allOk as false, nothing fires; only the second
            // (denial) callback emits onError.
            UTSAndroid.requestSystemPermission(activity, permissions,
                { allOk, _ ->
                    if (allOk) {
                        `$el`?.startCamera()
                    }
                },
                { _, _ ->
                    fireEvent("onError", _buildDetailEvent("message", "相机权限被拒绝"))
                }
            )
        }
    }

    /**
     * 非必须实现
     * 会在当前组件被移除调用。在此可以释放占用的资源
     */
    override fun NVBeforeUnload() {
        // Same view call as the JS-callable prepareForUnload, run here automatically when the
        // component is removed.
        `$el`?.prepareForUnload()
    }

    /**
     * 非必须实现
     * 会在 @link{load} 之前调用
     */
    override fun NVBeforeLoad() {}

    /**
     * 非必须实现
     */
    override fun NVLayouted() {
    }

    /**
     * 非必须实现
     * 会在@link{nvBeforeUnload} 执行后调用
     */
    override fun NVUnloaded() {
    }

    /**
     * 非必须实现
     * 回收组件
     */
    override fun unmounted() {
    }

    /**
     * For example, ("duration", 3) gives {detail: {duration: 3}}.
     */
    fun _buildDetailEvent(key: String, value: Any): Map<String, Any> {
        val detail = Map<String, Any>()
        detail.set(key, value)
        val event = Map<String, Any>()
        event.set("detail", detail)
        return event
    }

    /**
     * An error overrides any path. ("busy", "/a.jpg", "ok") gives {success: false, message:
     * "busy"} with no path key, and (null, null, "ok") gives success true with no path key.
     */
    fun _buildResultEvent(error: String?, path: String?, successMessage: String): Map<String, Any> {
        val detail = Map<String, Any>()
        if (error != null) {
            detail.set("success", false)
            detail.set("message", error)
        } else {
            detail.set("success", true)
            detail.set("message", successMessage)
            if (path != null) {
                detail.set("path", path)
            }
        }
        val event = Map<String, Any>()
        event.set("detail", detail)
        return event
    }

    /**
     * 初始化相机摄像头
     * 
     * @param position 相机位置
     */
    @JSMethod(uiThread = false)
    fun initCameraPosition(position: String) {
        // Changes only the view's lens and leaves the cameraPosition field as it was.
        `$el`?.setInitialPosition(position)
    }

    /**
     * 启动相机
     */
    @JSMethod(uiThread = false)
    fun startCamera() {
        `$el`?.startCamera()
    }

    /**
     * 停止相机
     */
    @JSMethod(uiThread = false)
    fun stopCamera() {
        `$el`?.stopCamera()
    }

    /**
     * 拍照
     * 
     * @param saveToAlbum 是否自动保存照片到相册
     */
    @JSMethod(uiThread = false)
    fun capturePhoto(saveToAlbum: Boolean) {
        // The view's callback fires onPhotoCaptured for both success and failure, and listeners
        // tell them apart by detail.success.
        `$el`?.takePhoto(saveToAlbum) { path, error ->
            fireEvent("onPhotoCaptured", _buildResultEvent(error, path, "拍照成功"))
        }
    }

    /**
     * 开始录制视频
     * 
     * @param saveToAlbum 是否自动保存视频到相册
     * @param recordAudio 是否录制音频
     * @param maxDuration 最大录制时长（秒）
     * @param echoCancellation 是否开启回声消除
     * @param noiseSuppression 是否开启降噪
     * @param autoGainControl 是否开启自动增益
     * @param outputFileType 输出文件类型，暂未使用
     */
    @JSMethod(uiThread = false)
    fun startRecording(
        saveToAlbum: Boolean,
        recordAudio: Boolean,
        maxDuration: Number,
        echoCancellation: Boolean,
        noiseSuppression: Boolean,
        autoGainControl: Boolean,
        outputFileType: String,
    ) {
        // Without audio no microphone permission is needed, so recording starts at once.
        if (!recordAudio) {
            _startRecordingNative(saveToAlbum, false, maxDuration)
            return
        }

        val permissions = _uA(android.Manifest.permission.RECORD_AUDIO)
        // 仅在需要录音时才请求麦克风权限
        val activity = UTSAndroid.getUniActivity()!!
        if (UTSAndroid.checkSystemPermissionGranted(activity, permissions)) {
            _startRecordingNative(saveToAlbum, true, maxDuration)
        } else {
            UTSAndroid.requestSystemPermission(
                activity,
                permissions,
                { allOk, _ ->
                    if (allOk) {
                        _startRecordingNative(saveToAlbum, true, maxDuration)
                    } else {
                        // Both a partial grant and a refusal report failure on
                        // onRecordingFinished, the same event a finished recording uses. The
                        // "录制成功" argument has no effect here because error is non-null.
                        fireEvent("onRecordingFinished", _buildResultEvent("麦克风权限被拒绝", null, "录制成功"))
                    }
                },
                { _, _ ->
                    fireEvent("onRecordingFinished", _buildResultEvent("麦克风权限被拒绝", null, "录制成功"))
                }
            )
        }
    }

    fun _startRecordingNative(saveToAlbum: Boolean, recordAudio: Boolean, maxDuration: Number) {
        // maxDuration is converted to Double for the view. The view's completion callback fires
        // onRecordingFinished through _buildResultEvent.
        `$el`?.startRecording(saveToAlbum, recordAudio, maxDuration.toDouble()) { path, error ->
            fireEvent("onRecordingFinished", _buildResultEvent(error, path, "录制成功"))
        }
    }

    /**
     * 停止录制视频
     */
    @JSMethod(uiThread = false)
    fun stopRecording() {
        `$el`?.stopRecording()
    }

    /**
     * 暂停录制视频
     */
    @JSMethod(uiThread = false)
    fun pauseRecording() {
        `$el`?.pauseRecording()
    }

    /**
     * 继续录制视频
     */
    @JSMethod(uiThread = false)
    fun resumeRecording() {
        `$el`?.resumeRecording()
    }

    /**
     * 获取当前录制状态
     * 
     * @return 是否正在录制
     */
    @JSMethod(uiThread = false)
    fun getRecordingStatus(): Boolean {
        // The elvis operator returns false when no view exists.
        return `$el`?.isRecording() ?: false
    }

    /**
     * 获取录制暂停状态
     * 
     * @return 是否处于暂停状态
     */
    @JSMethod(uiThread = false)
    fun getRecordingPauseStatus(): Boolean {
        return `$el`?.isRecordingPaused() ?: false
    }

    /**
     * 切换前后摄像头
     */
    @JSMethod(uiThread = false)
    fun switchCamera() {
        `$el`?.toggleCamera()
    }

    /**
     * 修改闪光灯状态
     * 
     * @return 切换结果，无视图时为false
     */
    @JSMethod(uiThread = false)
    fun toggleFlash(): Boolean {
        return `$el`?.toggleFlash() ?: false
    }

    /**
     * 设置手电筒模式
     * 
     * @param mode 闪光灯模式
     */
    @JSMethod(uiThread = false)
    fun setTorchMode(mode: String) {
        `$el`?.setFlashMode(mode)
    }

    /**
     * 修改可视scaleType
     * 
     * @param scaleType 缩放类型
     */
    @JSMethod(uiThread = false)
    fun changeScaleType(scaleType: Number) {
        // The Number is truncated by toInt, so 1.7 becomes 1. The scaleType field is not updated.
        `$el`?.setScaleType(scaleType.toInt())
    }

    /**
     * 组件卸载前准备，释放相机相关资源
     */
    @JSMethod(uiThread = false)
    fun prepareForUnload() {
        `$el`?.prepareForUnload()
    }

    /**
     * These watchers forward later prop changes to the existing view. A new cameraPosition only
     * sets the lens and does not call startCamera here.
     */
    override fun `$init`() {
        `$watch`("cameraPosition", { value: String ->
            `$el`?.setInitialPosition(value)
        })
        `$watch`("photoQuality", { value: String ->
            `$el`?.applyQualityConfig(value)
        })
    }

    /**
     * Each prop setter stores the value first so that NVLoad and NVLoaded can read it, then
     * dispatches it to any watcher from `$init`.
     */
    @WXComponentProp(name = "cameraPosition")
    fun componentSetCameraPosition(value: String) {
        cameraPosition = value
        `$componentWatchDispatch`("cameraPosition", value)
    }

    /**
     * `$init` registers no watcher for scaleType, so this value reaches the view only when NVLoad
     * creates it.
     */
    @WXComponentProp(name = "scaleType")
    fun componentSetScaleType(value: Number) {
        scaleType = value
        `$componentWatchDispatch`("scaleType", value)
    }

    @WXComponentProp(name = "photoQuality")
    fun componentSetPhotoQuality(value: String) {
        photoQuality = value
        `$componentWatchDispatch`("photoQuality", value)
    }
}
