package hn.tevisat.tslivetv

import android.os.Looper
import android.view.ViewGroup
import expo.modules.vlcplayer.MotorVlc
import expo.modules.vlcplayer.VlcPlayerView
import expo.modules.kotlin.EventoJs
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Arranca MainActivity como lo hace Android y habla con los módulos como el lado JS. */
@RunWith(RobolectricTestRunner::class)
abstract class Base {
  var control: ActivityController<MainActivity>? = null
  val act get() = control!!.get()

  fun arrancar(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { control = it }.get()

  fun llamar(modulo: String, funcion: String, vararg args: Any?) = act.appContext.llamar(modulo, funcion, *args)
  fun caja(funcion: String, vararg args: Any?) = llamar("CajaSistema", funcion, *args)
  fun vlc(funcion: String, vararg args: Any?) = llamar("VlcPlayer", funcion, *args)

  fun eventos(nombre: String): List<EventoJs> = act.appContext.eventos.filter { it.nombre == nombre }

  /** Corre el hilo principal hasta que se cumpla la condición (5 s como mucho). */
  fun esperar(cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + 5000
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      if (cond()) return
      check(System.currentTimeMillis() < fin) { "no se cumplió a tiempo" }
      Thread.sleep(10)
    }
  }

  /** Deja correr 200 ms el hilo del motor y luego el hilo principal, para ver que algo NO pasa. */
  fun asentar() { Thread.sleep(200); esperar { true } }

  // ---- El reproductor ----------------------------------------------------------

  /** Una lista HLS con dos pistas de audio y dos de subtítulos, 1280x720; con fin, dura 15,5 s. */
  fun lista(vivo: Boolean = false): String {
    val f = java.io.File.createTempFile("canal", ".m3u8").apply { deleteOnExit() }
    f.writeText("#EXTM3U\n" +
      "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Español\"\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\"\n" +
      "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"ES\"\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"EN\"\n" +
      "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\n#EXTINF:10,\na.ts\n#EXTINF:5.5,\nb.ts\n" +
      if (vivo) "" else "#EXT-X-ENDLIST\n")
    return "file://" + f.path
  }

  /** Crea la vista del reproductor con sus props y la pone en la ventana de la actividad. */
  fun vista(props: Map<String, Any?>): VlcPlayerView {
    val v = act.appContext.crearVista("VlcPlayer") as VlcPlayerView
    act.appContext.ponerProps(v, props)
    act.addContentView(v, ViewGroup.LayoutParams(640, 360))
    return v
  }

  fun estados(v: VlcPlayerView) = act.appContext.eventos.filter { it.origen === v }.map { it.datos["estado"] as String }
  fun esperarEstado(v: VlcPlayerView, estado: String) = esperar { estado in estados(v) }
  fun jugador() = MotorVlc.jugador()!!

  @After
  fun cerrar() {
    control?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    shadowOf(Looper.getMainLooper()).idle()
  }
}
