package expo.modules.vlcplayer

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import java.lang.ref.WeakReference

/**
 * Pide al sistema que redibuje la ventana en cada cuadro (una vez por cada
 * refresco de la pantalla) durante un ratito justo al arrancar el vídeo.
 *
 * Se para solo pasados [DURACION_MS], o antes si la vista ya no existe o se ha
 * quitado de la ventana. Todo va en el hilo principal y protegido.
 */
internal object RedibujoVentana {
    const val DURACION_MS = 1500L

    private val principal = Handler(Looper.getMainLooper())
    private var ventana: WeakReference<View>? = null
    private var hasta: Long = 0
    private var corriendo = false

    /** Cuadros redibujados en la última tanda. */
    @Volatile
    var cuadrosUltimaTanda: Int = 0
        private set

    fun pedir(raiz: View?) {
        if (raiz == null) return
        // Choreographer.getInstance() belongs to the calling thread's looper, and the fields below
        // are unsynchronized, so all work is moved to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            principal.post { pedir(raiz) }
            return
        }
        try {
            ventana = WeakReference(raiz)
            hasta = SystemClock.uptimeMillis() + DURACION_MS
            // A call during a run only swaps the view and pushes the deadline 1500 ms past this
            // call; the guard keeps one callback chain and one running frame count.
            if (!corriendo) {
                corriendo = true
                cuadrosUltimaTanda = 0
                Choreographer.getInstance().postFrameCallback(cuadro)
            }
        } catch (e: Throwable) {
            parar()
        }
    }

    private val cuadro = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            try {
                val vista = ventana?.get()
                if (vista == null || !vista.isAttachedToWindow || SystemClock.uptimeMillis() > hasta) {
                    parar()
                    return
                }
                vista.invalidate() // fuerza un redibujo de la ventana en este cuadro
                cuadrosUltimaTanda++
                Choreographer.getInstance().postFrameCallback(this)
            } catch (e: Throwable) {
                parar()
            }
        }
    }

    private fun parar() {
        corriendo = false
        ventana = null
        try {
            // Needed when stopping from the catch in pedir, where a callback may still be queued.
            Choreographer.getInstance().removeFrameCallback(cuadro)
        } catch (_: Throwable) {}
    }
}
