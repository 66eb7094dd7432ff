/*
 * Turns a VLC player's first decisive event into a result message for a URL probe; start of
 * playback, an error or an immediate end each stores text and releases the latch a waiting caller
 * blocks on.
 */
package expo.modules.vlcplayer

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

import org.videolan.libvlc.MediaPlayer

internal class EscuchaProbarUrl(
  private val respuesta: AtomicReference<String>,
  private val listo: CountDownLatch,
) : MediaPlayer.EventListener {
  override fun onEvent(event: MediaPlayer.Event) {
    // Other event types change nothing, so the waiter keeps blocking.
    when (event.type) {
      MediaPlayer.Event.Playing -> {
        respuesta.set("✓ ABRE y reproduce sin pantalla")
        listo.countDown()
      }
      MediaPlayer.Event.EncounteredError -> {
        respuesta.set("✗ VLC no pudo abrir la URL")
        listo.countDown()
      }
      MediaPlayer.Event.EndReached -> {
        respuesta.set("✗ terminó de una (¿404, o playlist vacía?)")
        listo.countDown()
      }
    }
  }
}
