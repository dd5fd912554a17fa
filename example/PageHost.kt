// The host's part, as a uni-app page does it, in plain form on Robolectric: an activity is the uni
// activity and the context; the page creates the component, runs $init, sets props, loads the view
// into its content at a size, calls the @JSMethod methods and hears the events.
package example

import android.graphics.BitmapFactory
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ComponentActivity
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.CameraDevices
import standin.MediaStoreProvider
import uts.sdk.modules.rdCamera.RdCameraComponent

class PageHost(private val print: (String) -> Unit = {}) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any>>>()
    /** How the user answers the coming permission dialogs: true allows. */
    val answers = ArrayDeque<Boolean>()
    private var awaited = 0
    var component: RdCameraComponent? = null
        private set

    init {
        CameraDevices.install(activity)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        UTSAndroid.activity = activity
        UTSAndroid.permissionDialog = { act, permissions ->
            val allow = answers.removeFirstOrNull() ?: false
            print("dialog ${permissions.joinToString()}: ${if (allow) "allow" else "deny"}")
            if (allow) shadowOf(act.application).grantPermissions(*permissions.toTypedArray())
        }
    }

    fun grant(permission: String) = shadowOf(activity.application).grantPermissions(fullName(permission))

    private fun fullName(permission: String) = if ('.' in permission) permission else "android.permission.$permission"

    /** A new page: the component is created and $init runs; props may be set before load. */
    fun create(): RdCameraComponent {
        val instance = UniSDKInstance(activity)
        instance.eventListener = { type, params ->
            events.add(type to params)
            print("event $type ${describe(params)}")
        }
        return RdCameraComponent(instance, null, null).also { it.`$init`(); component = it }
    }

    /** The page's layout of the view: 9:16, the aspect of a 16:9 stream, unless resized. */
    private var size = FrameLayout.LayoutParams(1080, 1920)

    fun load() {
        val page = component ?: create()
        page.NVBeforeLoad()
        val view = page.initComponentHostView()
        activity.setContentView(view, size)
        page.NVLoaded()
    }

    fun resize(width: Int, height: Int) {
        size = FrameLayout.LayoutParams(width, height)
        component?.`$el`?.layoutParams = size
    }

    fun unload() {
        val page = component ?: return
        page.NVBeforeUnload()
        (page.`$el`?.parent as? ViewGroup)?.removeView(page.`$el`)
        page.NVUnloaded()
        component = null
    }

    fun prop(name: String, value: String) {
        val page = component ?: create()
        val setter = page.javaClass.methods.first { it.getAnnotation(WXComponentProp::class.java)?.name == name }
        setter.invoke(page, convert(value, setter.parameterTypes[0]))
    }

    fun call(name: String, args: List<String> = emptyList()): Any? {
        val page = component ?: error("no page")
        val method = page.javaClass.methods.first { it.name == name && it.isAnnotationPresent(JSMethod::class.java) }
        val values = method.parameterTypes.mapIndexed { i, type -> convert(args.getOrNull(i), type) }
        return method.invoke(page, *values.toTypedArray())
    }

    private fun convert(text: String?, type: Class<*>): Any = when (type) {
        java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> text.toBoolean()
        java.lang.String::class.java -> text ?: ""
        else -> text?.toDoubleOrNull()?.let { if (it % 1.0 == 0.0) it.toInt() else it } ?: 0
    }

    /** Runs the main looper in real time for ms, or until the condition holds. */
    fun run(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        var last = System.nanoTime()
        while (true) {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            if (until()) return true
            if (now > end) return false
            Thread.sleep(5)
        }
    }

    /** Waits for the next event of that name after the last one awaited; returns its detail. */
    @Suppress("UNCHECKED_CAST")
    fun await(type: String, ms: Long): Map<String, Any>? {
        var found = -1
        run(ms) {
            found = (awaited until events.size).firstOrNull { events[it].first == type } ?: -1
            found >= 0
        }
        if (found < 0) return null
        awaited = found + 1
        return events[found].second["detail"] as Map<String, Any>
    }

    fun close() {
        unload()
        ProcessCameraProvider.getInstance(activity).get().shutdownAsync().get()
    }

    private fun describe(params: Map<String, Any>): String {
        val detail = params["detail"] as? Map<*, *> ?: return params.toString()
        val file = (detail["path"] as? String)?.let { File(it) }?.takeIf { it.isFile } ?: return detail.toString()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val picture = if (bounds.outWidth > 0) ", a ${bounds.outWidth}x${bounds.outHeight} picture" else ""
        return "$detail (${file.length()} bytes$picture)"
    }
}
