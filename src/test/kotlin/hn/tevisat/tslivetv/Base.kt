package hn.tevisat.tslivetv

import android.os.Looper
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

  @After
  fun cerrar() {
    control?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    shadowOf(Looper.getMainLooper()).idle()
  }
}
