/*
 * Exposes a JavaScript module named VlcPlayer through the Expo module API. Most functions wrap
 * their arguments in an array and hand them to separate callables, while two functions use LibVLC
 * directly: a load check and a URL probe that waits on a latch for the first player event. The
 * lifecycle hooks log, cancel every wakelock and then forward to their handlers. A native view
 * passes each prop to its own setter, calls montar once after each props update and calls soltar
 * when the view is destroyed.
 */
package expo.modules.vlcplayer

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class VlcPlayerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VlcPlayer")

    // Any exception from the version query becomes an "error: …" string, so JavaScript always gets
    // a string back.
    Function("vlcVersionNativa") {
      runCatching { LibVlcNativo.versionNativa() }
        .getOrElse { "error: ${it.message}" }
    }

    Function("cerrarApp") {
      val contexto = appContext.currentActivity
      // Primero devuelve true al JS; el cierre va después, en el hilo principal.
      Handler(Looper.getMainLooper()).post {
        contexto?.finishAffinity()
      }
      // The exit is delayed 250 ms so that the finishAffinity task, posted earlier to the same
      // main looper, runs first; if there is no current activity, only the exit happens.
      Handler(Looper.getMainLooper()).postDelayed({
        System.exit(0)
      }, 250)
      true
    }

    // Indica si el decodificador de audio FFmpeg de ExoPlayer está disponible.
    Function("exoTieneFfmpegAudio") {
      // Called with an empty argument array; its result goes back to JavaScript unchanged.
      FuncionExoTieneFfmpegAudio()(arrayOf())
    }

    OnActivityEntersBackground {
      Log.i("VlcPlayer", "ciclo: segundo plano")
      // Wakelocks are cancelled before the handler runs, here and in OnDestroy.
      Wakelock.cancelarTodo()
      AlEntrarEnSegundoPlano()()
    }

    OnActivityEntersForeground {
      Log.i("VlcPlayer", "ciclo: primer plano")
      AlEntrarEnPrimerPlano()()
    }

    OnDestroy {
      Log.i("VlcPlayer", "ciclo: destruido")
      Wakelock.cancelarTodo()
      AlDestruirModulo()()
    }

    // Comprueba que LibVLC se puede crear con el contexto de la app.
    AsyncFunction("vlcCarga") {
      // A LibVLC instance is built and released at once; any Throwable along the way makes the
      // promise resolve to false rather than reject.
      runCatching {
        LibVLC(
          appContext.reactContext,
          arrayListOf("--no-stats")
        ).release()
        true
      }.getOrDefault(false)
    }

    // Reproduce una URL con el contexto real de la app.
    // Resuelve con un resumen al terminar o si a los 10 s no hay respuesta.
    AsyncFunction("vlcProbarUrl") { url: String ->
      val contexto = appContext.reactContext ?: return@AsyncFunction "sin contexto de Android"
      // Nullable so that the finally block can release whatever got created if a constructor
      // throws partway through.
      var vlc: LibVLC? = null
      var plr: MediaPlayer? = null
      // This default is returned when no event arrives before the timeout.
      val resultado = AtomicReference("sin respuesta en 10 s (¿la red no llega?)")
      // Count of one: whichever of EncounteredError, EndReached or Playing comes first releases
      // the waiting call.
      val fin = CountDownLatch(1)
      try {
        vlc = LibVLC(
          contexto,
          arrayListOf("--network-caching=1500", "--no-stats")
        )
        plr = MediaPlayer(vlc)
        // The listener hands its result to this call through the AtomicReference and the latch;
        // other event types are ignored.
        plr.setEventListener { evento ->
          when (evento.type) {
            MediaPlayer.Event.EncounteredError -> {
              resultado.set("✗ error reportado por el demuxer")
              fin.countDown()
            }
            MediaPlayer.Event.EndReached -> {
              resultado.set("✗ terminó sin datos")
              fin.countDown()
            }
            MediaPlayer.Event.Playing -> {
              resultado.set("conectó")
              fin.countDown()
            }
          }
        }
        val medio = Media(vlc, Uri.parse(url))
        // Hardware decoding is enabled but not forced.
        medio.setHWDecoderEnabled(true, false)
        medio.addOption(":network-caching=1500")
        plr.setMedia(medio)
        medio.release()
        plr.play()
        // The return value of await is ignored; for example, Playing after 2 s returns "conectó"
        // at about 2 s, and silence returns the default after 10 s.
        fin.await(10, TimeUnit.SECONDS)
        resultado.get()
      } catch (e: Throwable) {
        "✗ excepción: ${(e.message ?: e.toString()).take(120)}"
      } finally {
        // Cleanup failures are swallowed so the result string stands; the listener is cleared
        // before stopping, and LibVLC is released last, after the player built from it.
        runCatching {
          plr?.setEventListener(null)
          plr?.stop()
          plr?.release()
          vlc?.release()
        }
      }
    }

    // The seconds value is wrapped in a one-element array and passed to the callable; its result
    // becomes the promise value. vlcPausar, vlcDuracion and vlcPistas follow the same pattern.
    AsyncFunction("vlcSaltarA") { segundos: Double ->
      FuncionSaltarA()(arrayOf(segundos))
    }

    AsyncFunction("vlcPausar") { pausar: Boolean ->
      FuncionPausar()(arrayOf(pausar))
    }

    AsyncFunction("vlcDuracion") {
      FuncionDuracion()(arrayOf())
    }

    AsyncFunction("vlcPistas") {
      FuncionPistas()(arrayOf())
    }

    // Unlike the calls above, the array goes straight to FuncionElegirAudio with no separate
    // invocation step; the subtitle and speed functions do the same.
    AsyncFunction("vlcElegirAudio") { indice: Int ->
      FuncionElegirAudio(arrayOf(indice))
    }

    AsyncFunction("vlcElegirSubtitulo") { indice: Int ->
      FuncionElegirSubtitulo(arrayOf(indice))
    }

    AsyncFunction("vlcVelocidad") { velocidad: Double ->
      FuncionVelocidad(arrayOf(velocidad))
    }

    Function("vlcRedibujoUltimo") {
      FuncionRedibujoUltimo()(arrayOf())
    }

    // Busca cámaras ONVIF en la red local durante el tiempo indicado.
    AsyncFunction("vlcOnvifBuscar") { espera: Int ->
      Onvif.buscar(appContext.reactContext, espera)
    }

    View(VlcPlayerView::class) {
      UseCSSProps()

      // Declares onEstado as the only event the view can send to JavaScript.
      Events("onEstado")

      // Each prop, including null when it is unset, goes to its setter; the batch takes effect in
      // the montar call after the update.
      Prop("url") { view: VlcPlayerView, url: String? ->
        Log.i("VlcPlayer", "prop url=$url")
        SetterUrl(view, url)
      }
      Prop("textura") { view: VlcPlayerView, textura: Boolean? ->
        SetterTextura(view, textura)
      }
      Prop("paso") { view: VlcPlayerView, paso: Int? ->
        SetterPaso(view, paso)
      }
      Prop("layoutAndroid") { view: VlcPlayerView, forzado: Boolean? ->
        SetterLayoutAndroid(view, forzado)
      }
      Prop("chroma") { view: VlcPlayerView, chroma: String? ->
        SetterChroma(view, chroma)
      }
      Prop("desentrelazado") { view: VlcPlayerView, modo: String? ->
        SetterDesentrelazado(view, modo)
      }
      Prop("hw") { view: VlcPlayerView, modo: String? ->
        SetterHw(view, modo)
      }
      Prop("referer") { view: VlcPlayerView, referer: String? ->
        SetterReferer(view, referer)
      }
      Prop("agente") { view: VlcPlayerView, agente: String? ->
        SetterAgente(view, agente)
      }
      Prop("peineAuto") { view: VlcPlayerView, activo: Boolean? ->
        SetterPeineAuto(view, activo)
      }
      Prop("modoSoltado") { view: VlcPlayerView, modo: Int? ->
        SetterModoSoltado(view, modo)
      }
      Prop("aspecto") { view: VlcPlayerView, modo: String? ->
        SetterAspecto(view, modo)
      }
      Prop("cache") { view: VlcPlayerView, cache: Int? ->
        SetterCache(view, cache)
      }
      Prop("reatar") { view: VlcPlayerView, reatar: Boolean? ->
        SetterReatar(view, reatar)
      }
      Prop("silencio") { view: VlcPlayerView, silencio: Boolean? ->
        SetterSilencio(view, silencio)
      }
      Prop("redibujoAlSoltar") { view: VlcPlayerView, forzar: Boolean? ->
        SetterRedibujoAlSoltar(view, forzar)
      }
      // Aplica de una vez todas las props recibidas.
      OnViewDidUpdateProps { view: VlcPlayerView ->
        view.montar()
      }
      // soltar runs when the view is destroyed.
      OnViewDestroys { view: VlcPlayerView ->
        view.soltar()
      }
    }
  }
}
