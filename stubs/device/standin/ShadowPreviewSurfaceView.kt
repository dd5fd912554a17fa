// Stand-in for the camera device's display side: a SurfaceView whose holder gives a real Surface
// and reports it created and changed once a size is set, as a window would.
package standin

import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class ShadowPreviewSurfaceView : ShadowSurfaceView() {
    private val holder = Holder()

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    private class Holder : SurfaceHolder {
        private val callbacks = LinkedHashSet<SurfaceHolder.Callback>()
        private var surface: Surface? = null
        private var frame = Rect()

        override fun addCallback(callback: SurfaceHolder.Callback) { callbacks.add(callback) }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks.remove(callback) }
        override fun isCreating() = false
        @Deprecated("") override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {
            Handler(Looper.getMainLooper()).post {
                val created = surface == null
                if (created) surface = object : Surface() {
                    override fun isValid() = true
                }
                frame = Rect(0, 0, width, height)
                for (c in callbacks.toList()) {
                    if (created) c.surfaceCreated(this)
                    c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height)
                }
            }
        }
        /**
         * Layout sizing is ignored: only setFixedSize makes a surface, unlike a real SurfaceView,
         * which gets one once attached to a window.
         */
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        /**
         * lockCanvas always gives null here, where a real holder with a valid surface returns a
         * Canvas.
         */
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas) {}
        override fun getSurfaceFrame() = frame
        override fun getSurface(): Surface? = surface
    }
}
