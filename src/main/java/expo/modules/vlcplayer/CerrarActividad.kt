package expo.modules.vlcplayer

import android.app.Activity

/** Cierra la actividad y la quita de recientes; los errores se ignoran. */
internal class CerrarActividad(
  private val act: Activity?,
) : Runnable {
  override fun run() {
    // A null activity is a no-op, and every Throwable is swallowed.
    try {
      act?.finishAndRemoveTask()
    } catch (_: Throwable) {
    }
  }
}
