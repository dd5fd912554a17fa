// Stand-in for the camera device's display side in the compatible preview mode, as a window that
// draws with hardware serves it: a TextureView given a listener gets a SurfaceTexture on the main
// thread and tells the listener that it is available; a Surface made from such a SurfaceTexture is
// valid, and each camera frame aimed at it updates the texture, which the view reports to its
// listener on the main thread.
package standin

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import java.lang.ref.WeakReference
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNativeSurface
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(TextureView::class)
class ShadowPreviewTextureView : ShadowTextureView() {
    @RealObject
    lateinit var view: TextureView

    @Implementation
    fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        ReflectionHelpers.setField(view, "mListener", listener)
        val main = Handler(Looper.getMainLooper())
        main.post {
            if (view.surfaceTexture != null) return@post
            val texture = SurfaceTexture(false)
            view.setSurfaceTexture(texture)
            texture.setOnFrameAvailableListener({ view.surfaceTextureListener?.onSurfaceTextureUpdated(it) }, main)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
        }
    }
}

@Implements(value = Surface::class, isInAndroidSdk = false)
class ShadowTextureSurface : ShadowNativeSurface() {
    @RealObject
    lateinit var surface: Surface
    private var texture: SurfaceTexture? = null

    @ForType(Surface::class)
    interface Real {
        @Direct fun __constructor__(texture: SurfaceTexture)
        @Direct fun isValid(): Boolean
    }

    @Implementation
    fun __constructor__(texture: SurfaceTexture) {
        reflector(Real::class.java, surface).__constructor__(texture)
        this.texture = texture
        ShadowCameraSession.frameSinks[surface] = {
            ReflectionHelpers.callStaticMethod<Unit>(SurfaceTexture::class.java, "postEventFromNative",
                ClassParameter.from(WeakReference::class.java, WeakReference(texture)))
        }
    }

    @Implementation
    fun isValid(): Boolean = texture != null || reflector(Real::class.java, surface).isValid()

    @Implementation
    override fun release() {
        texture = null
        ShadowCameraSession.frameSinks.remove(surface)
        super.release()
    }
}
