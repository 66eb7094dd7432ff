package expo.modules.vlcplayer

import android.os.PowerManager

/** Los wake locks que tiene tomados el reproductor. */
object Wakelock {
  internal val tomados = java.util.concurrent.CopyOnWriteArrayList<PowerManager.WakeLock>()

  /** Suelta todos los wake locks tomados y los olvida. */
  fun cancelarTodo() {
    tomados.forEach { runCatching { if (it.isHeld) it.release() } }
    tomados.clear()
  }
}
