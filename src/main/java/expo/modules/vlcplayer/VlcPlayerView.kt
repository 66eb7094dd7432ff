package expo.modules.vlcplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.lang.ref.WeakReference
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Vista de Expo que aloja un VLCVideoLayout. El motor es compartido y único
 * (ver MotorVlc). Esta vista solo ata y desata su lienzo al motor mediante
 * attachViews / detachViews.
 */
class VlcPlayerView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  /** Hasta qué peldaño del montaje se avanza (0 = ninguno). */
  var paso = 0

  private val onEstado by EventDispatcher()

  // Solo se publica cuando el estado cambia de verdad.
  private var ultimoEstado: String? = null

  // La línea "en ventana" se avisa una sola vez.
  private var anunciado = false

  /** El lienzo donde VLC pinta. Vive dentro de esta vista de Expo. */
  private val lienzo: VLCVideoLayout by lazy { VLCVideoLayout(context) }

  private var agregado = false
  /** URL que la vista quiere ver reproduciéndose. */
  private var urlPendiente: String? = null

  /** Canal que ESTA vista ya dejó reproduciendo con el atado puesto. */
  private var urlAtada: String? = null
  private var atado = false // aguantó el attachViews sin reventar
  private var pidiendoMotor = false

  /** Generación del motor contra la que se ató. Si el motor se reconstruye,
   *  hay que atar otra vez aunque la URL no haya cambiado. */
  private var generacionAtada = -1

  /** Reatados seguidos por canal nuevo. Se acotan para que un canal que nunca
   *  arranca no detenga y reate el motor en bucle. */
  private var reatadosSeguidos = 0

  // ---- API pública -----------------------------------------------------------

  var usarLayoutAndroid = true

  override val shouldUseAndroidLayout: Boolean
    get() = usarLayoutAndroid

  /** chroma con el que se crea el motor. "" lo elige VLC. */
  var chroma: String = ""

  /** Desentrelazado del motor y del canal. "" lo apaga. */
  var desentrelazado: String = "yadif"

  /** Desentrelazado automático (true) o forzado (false). */
  var peineAuto: Boolean = true

  /** Referer del canal; "" si no se necesita. Se aplica al abrir la URL. */
  var referer: String = ""

  /** User-Agent del canal; "" si no se necesita. Se aplica al abrir la URL. */
  var agente: String = ""

  /** Decodificador que se pasa al crear el motor y al abrir la URL. */
  var hw: String = "auto"

  /** Cómo llenar la superficie: "estirar", "llenar", "4:3", "16:9" o "21:9";
   *  cualquier otro valor ajusta con barras. */
  var aspecto: String = "original"

  /**
   * Qué atar: TextureView (true) o SurfaceView (false). El motor no se recrea
   * por esto: se elige en attachViews.
   */
  var usarTextura: Boolean = false

  /** Qué hace el motor cuando la vista dueña se suelta: 0 lo detiene, 1 lo
   *  deja andando, 2 lo libera. */
  var modoSoltado: Int = 0

  /** true: el canal se abre sin audio. */
  var silencio: Boolean = false

  /** Caché de red en ms que se pasa al abrir la URL. */
  var cacheMs: Int = 0

  /** Con un canal nuevo sobre un atado viejo: detener, desatar y volver a atar. */
  var reatar: Boolean = true

  /** Pedir un redibujo de la ventana al soltar o al salir de ella (solo con TextureView). */
  var redibujoAlSoltar: Boolean = true

  /** Manda el estado al panel de la app. */
  internal fun avisar(estado: String) {
    // After soltar, no more events are emitted.
    if (soltado) return
    // v:<w>x<h>:<num>/<den>: se guarda el tamaño y se emite solo si se pudo leer.
    if (estado.startsWith("v:")) {
      // Size messages skip the duplicate check, because each one may carry new numbers. Storing
      // ESTADO_TAMANO as the last state lets the next text state through even if it repeats the
      // one before the size.
      if (leerTamano(estado)) { ultimoEstado = ESTADO_TAMANO; emitir(ESTADO_TAMANO) }
      return
    }
    // Un estado idéntico al anterior no se vuelve a emitir.
    if (estado == ultimoEstado) return
    ultimoEstado = estado
    emitir(estado)
  }

  private fun emitir(estado: String) {
    // Texto + resolución + aspecto. SIEMPRE el texto; el tamaño solo si llegó.
    if (anchoVideo > 0 && altoVideo > 0) {
      // A missing or zero aspect counts as square pixels. Example: 4/3 gives sar 1.333, and 0/0
      // gives 1.0.
      val sar = if (sarNumVideo > 0 && sarDenVideo > 0) sarNumVideo.toDouble() / sarDenVideo else 1.0
      onEstado(mapOf(
        "estado" to estado,
        "ancho" to anchoVideo, "alto" to altoVideo,
        "sar" to sar, "sarNum" to sarNumVideo, "sarDen" to sarDenVideo,
      ))
    } else onEstado(mapOf("estado" to estado))
  }

  /** Lee "v:<w>x<h>:<num>/<den>"; el aspecto puede faltar (entonces 1:1). */
  private fun leerTamano(s: String): Boolean = try {
    val tras = s.removePrefix("v:")
    val dim = tras.substringBefore(':')          // "<w>x<h>"
    val asp = tras.substringAfter(':', "")       // "<num>/<den>" o ""
    // Malformed numbers throw and are caught, giving false. Example: "v:1920x1080:4/3" gives 1920,
    // 1080, 4, 3, and "v:1280x720" leaves num/den at 0.
    val w = dim.substringBefore('x').toInt(); val h = dim.substringAfter('x').toInt()
    if (w > 0 && h > 0) {
      anchoVideo = w; altoVideo = h
      sarNumVideo = asp.substringBefore('/').toIntOrNull() ?: 0
      sarDenVideo = asp.substringAfter('/', "").toIntOrNull() ?: 0
      true
    } else false
  } catch (t: Throwable) { false }
  /** Canal nuevo: el tamaño viejo no sirve para el que acaba de entrar. */
  private fun olvidarTamano() { anchoVideo = 0; altoVideo = 0; sarNumVideo = 0; sarDenVideo = 0 }
  /** Última raíz de vistas que alojó esta vista; respaldo para el redibujo. */
  private var raizVista: WeakReference<View>? = null
  private var anchoVideo = 0; private var altoVideo = 0
  private var sarNumVideo = 0; private var sarDenVideo = 0

  private var enVentana = false
  private val principal = Handler(Looper.getMainLooper())

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    enVentana = true
    // The root is held weakly so this view does not keep a detached hierarchy alive.
    try { raizVista = WeakReference(rootView) } catch (t: Throwable) {}
    montar()
  }

  override fun onDetachedFromWindow() {
    enVentana = false
    pedirRedibujo()
    // A pending attach must not run after leaving the window. Resetting atando lets a later attach
    // be posted on return.
    principal.removeCallbacks(tareaAtar)
    atando = false
    super.onDetachedFromWindow()
  }

  // ---- El atado, en peldaños (cada peldaño avisa su estado) ------------------

  /** No avanza más allá del paso que se pidió: el montaje se prueba escalón
   *  por escalón. */
  fun montar() {
    if (soltado || !enVentana) return
    if (!anunciado) {
      anunciado = true
      avisar("en ventana · paso $paso · layoutAndroid $usarLayoutAndroid · ${if (usarTextura) "textura" else "surface"}")
    }
    // Each step returns once paso is below its number, so paso 2 builds the canvas and the engine
    // but never attaches.
    if (paso < 1) return
    if (!agregado) {
      avisar("1· voy a construir el VLCVideoLayout")
      try {
        addView(lienzo, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        agregado = true
        avisar("1· VLCVideoLayout agregado ✓")
      } catch (t: Throwable) {
        avisar("1· falló: ${(t.message ?: t.toString()).take(80)}"); return
      }
    }
    if (paso < 2) return

    val j = MotorVlc.jugador()
    if (j == null) {
      // Only one engine request is in flight at a time. The callback clears the flag and re-enters
      // montar, which reaches step 3 once jugador() is non-null.
      if (pidiendoMotor) return
      pidiendoMotor = true
      avisar("2· voy a pedir el motor (se crea en su propio hilo)")
      // The view claims ownership before the engine exists, so the engine's notices and reattach
      // requests reach this view.
      MotorVlc.tomar(this, ::avisar, ::reengancharSuperficie)
      MotorVlc.preparar(context, MotorVlc.opciones(chroma, desentrelazado, hw)) { p, aviso ->
        pidiendoMotor = false
        if (p == null) avisar("2· falló: ${aviso ?: "sin motor"}")
        else {
          avisar("2· motor listo ✓ (chroma ${chroma.ifBlank { "por defecto" }} · " +
            "desentrelazado ${desentrelazado.ifBlank { "no" }}${if (desentrelazado.isBlank()) "" else if (peineAuto) " auto" else " forzado"} · " +
            "decodificador $hw)")
          if (aviso != null) avisar("2· ⚠ $aviso") // motor vivo pero con un aviso
          montar()
        }
      }
      return
    }

    // Reclamar el dueño en cada pasada (si ya es dueña, no cambia nada).
    MotorVlc.tomar(this, ::avisar, ::reengancharSuperficie)
    if (paso < 3) return

    // Si el motor se reconstruyó desde que se ató, el atado viejo ya no vale.
    if (atado && MotorVlc.generacion() != generacionAtada) {
      atado = false
      avisar("3· el motor se reconstruyó: hay que volver a atar")
    }

    // Canal nuevo y atado viejo = corte duro, hasta 3 veces seguidas.
    val pend = urlPendiente
    // A hard cut needs both URLs known and different, and stops after 3 in a row. The counter
    // resets only when a URL is actually opened below. Setting urlAtada now means the next pass
    // won't cut again for the same channel.
    if (reatar && atado && pend != null && urlAtada != null && pend != urlAtada && reatadosSeguidos < 3) {
      atado = false
      urlAtada = pend
      reatadosSeguidos++
      MotorVlc.detener()
      avisar("3· canal nuevo: paro, desato y vuelvo a atar")
    }
    // Attaching is asynchronous. tareaAtar calls montar again on success, which carries on to step
    // 4.
    if (!atado) { atarPosteado(); return }
    if (paso < 4) return

    val u = urlPendiente ?: return
    // Clearing the pending URL keeps later montar passes from reopening the same channel.
    urlPendiente = null
    urlAtada = u
    reatadosSeguidos = 0
    avisar("4· voy a reproducir${if (silencio) " (sin audio)" else ""}")
    keepScreenOn = true
    olvidarTamano() // canal nuevo: resolución/aspecto viejos dejan de valer
    MotorVlc.abrir(u, hw, desentrelazado, referer, agente, peineAuto, cacheMs, silencio)
  }

  // ---- Atado y desatado ------------------------------------------------------

  /** El atado se postea al hilo principal y se reintenta cada 50 ms mientras el
   *  lienzo todavía no tenga padre. */
  private var atando = false
  private var intentosAtar = 0

  private fun pedirRedibujo() {
    if (!redibujoAlSoltar || !usarTextura || !agregado) return
    // La ventana de la actividad actual; si no hay, la raíz guardada al entrar a la ventana.
    try {
      val ventana = appContext.currentActivity?.window?.decorView ?: raizVista?.get()
      RedibujoVentana.pedir(ventana)
    } catch (t: Throwable) {}
  }

  private fun atarPosteado() {
    if (atando) return
    atando = true
    // 20 tries at 50 ms each waits about one second for the canvas to get a parent.
    intentosAtar = 20
    avisar("3· voy a atar (${if (usarTextura) "TextureView" else "SurfaceView"})")
    principal.removeCallbacks(tareaAtar)
    principal.post(tareaAtar)
  }

  private val tareaAtar = object : Runnable {
    override fun run() {
      // Being released or leaving the window ends the retry chain.
      if (soltado || !enVentana) { atando = false; return }
      val j = MotorVlc.jugador()
      // Solo se ata cuando el lienzo ya está en el árbol de vistas.
      if (j != null && lienzo.parent != null) {
        try {
          // Lo que haya atado al motor se desata antes de atar este lienzo.
          if (j.vlcVout.areViewsAttached()) j.detachViews()
          // El último argumento elige TextureView (true) o SurfaceView (false).
          j.attachViews(lienzo, null, false, usarTextura)
          ponerAspecto(j)
          atado = true
          atando = false
          // The generation is recorded so a later rebuild is noticed in montar.
          generacionAtada = MotorVlc.generacion()
          avisar("3· atado ✓ ${lienzo.width}×${lienzo.height}")
          montar()
        } catch (t: Throwable) {
          atando = false
          avisar("3· falló: ${(t.message ?: t.toString()).take(80)}")
        }
      } else {
        intentosAtar--
        if (intentosAtar > 0) principal.postDelayed(this, 50L)
        else { atando = false; avisar("3· no se ató: el lienzo nunca entró al árbol") }
      }
    }
  }

  /** El motor pidió volver a atar la superficie de la vista dueña. */
  fun reengancharSuperficie() {
    // Only the current owner, still in a window, reattaches. Other views ignore the request.
    if (soltado || !enVentana || !MotorVlc.esDuenio(this)) return
    atado = false
    atarPosteado()
  }

  // ---- Comandos --------------------------------------------------------------

  fun reproducir(url: String?) {
    if (soltado) return
    // A null or blank URL drops the pending channel, and stops playback only if this view owns
    // the engine.
    if (url.isNullOrBlank()) {
      urlPendiente = null
      keepScreenOn = false
      if (MotorVlc.esDuenio(this)) MotorVlc.detener()
      return
    }
    urlPendiente = url
    montar()
  }

  // ---- Aspecto ---------------------------------------------------------------

  fun aplicarAspecto() { if (atado) MotorVlc.jugador()?.let(::ponerAspecto) }

  private fun ponerAspecto(p: MediaPlayer) {
    val (escala, ratio) = when (aspecto) {
      "4:3" -> "SURFACE_4_3" to null
      "16:9" -> "SURFACE_16_9" to null
      "21:9" -> "SURFACE_BEST_FIT" to "21:9"
      "estirar" -> "SURFACE_FILL" to null
      "llenar" -> "SURFACE_FIT_SCREEN" to null
      else -> "SURFACE_BEST_FIT" to null
    }
    try {
      // The ratio is cleared first so a "21:9" from an earlier setting does not carry over to
      // another mode. Any failure falls back to best fit.
      p.aspectRatio = null
      p.videoScale = MediaPlayer.ScaleType.valueOf(escala)
      if (ratio != null) p.aspectRatio = ratio
    } catch (t: Throwable) { try { p.videoScale = MediaPlayer.ScaleType.SURFACE_BEST_FIT } catch (t2: Throwable) {} }
  }

  // ---- Desmontado -------------------------------------------------------------

  private var soltado = false

  fun soltar() {
    if (soltado) return
    soltado = true
    principal.removeCallbacks(tareaAtar)
    atando = false
    keepScreenOn = false
    pedirRedibujo()
    // A view that does not own the engine leaves it untouched.
    if (!MotorVlc.esDuenio(this)) { atado = false; return }
    // Dueña saliente: deja el motor y desata su lienzo.
    MotorVlc.soltarDuenio(this)
    val j = MotorVlc.jugador()
    if (atado && j != null) try { j.detachViews() } catch (t: Throwable) {}
    atado = false
    urlAtada = null
    // Any value other than 1 or 2 stops the engine.
    when (modoSoltado) {
      1 -> {}
      2 -> MotorVlc.liberar()
      else -> MotorVlc.detener()
    }
  }

  private companion object {
    // Estado que se emite cuando llega un tamaño de video nuevo.
    const val ESTADO_TAMANO = "tamaño de video"
  }
}
