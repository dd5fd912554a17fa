// Stand-in for CameraX's OpenGL surface processor (DefaultSurfaceProcessor), which Robolectric
// cannot run: it gives the camera an input surface and hands each camera frame on, unchanged, to
// every output surface it was given (an encoder's input surface), along the capture session's frame
// path. It draws no crop and no mirror. CameraDevices.install sets it up in the processor's place.
package standin

import android.view.Surface
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.processing.SurfaceProcessorInternal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class PassThroughProcessor : SurfaceProcessorInternal {
    private val outputs = ConcurrentHashMap<SurfaceOutput, Surface>()
    @Volatile private var released = false
    private val direct = Executor { it.run() }

    override fun onInputSurface(request: SurfaceRequest) {
        if (released) {
            request.willNotProvideSurface()
            return
        }
        val input = object : Surface() {
            override fun isValid() = true
        }
        ShadowCameraSession.frameSinks[input] = { timestamp ->
            for (output in outputs.values) ShadowCameraSession.frameSinks[output]?.invoke(timestamp)
        }
        request.provideSurface(input, direct) { ShadowCameraSession.frameSinks.remove(input) }
    }

    override fun onOutputSurface(output: SurfaceOutput) {
        if (released) {
            output.close()
            return
        }
        outputs[output] = output.getSurface(direct) {
            output.close()
            outputs.remove(output)
        }
    }

    override fun release() {
        released = true
    }
}
