/*
 * Robolectric tests of how MainActivity hands keys, intents and pauses to the modules: keys become
 * onTecla events only while the activity lives, only the Inicio.ACCION_INICIO intent raises
 * onBotonInicio, and pausing clears the recorded startups.
 */
package hn.tevisat.tslivetv

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import expo.modules.cajasistema.Inicio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ArranqueTest : Base() {
  /**
   * Reads the comma-separated startup list, or null once the key has been removed.
   */
  private fun arranques() = RuntimeEnvironment.getApplication()
    .getSharedPreferences("tslive_inicio", Context.MODE_PRIVATE).getString("arranques", null)

  @Test fun teclaVigiladaAbajoYArribaConRepeticion() {
    arrancar()
    // A down event with repeat 2 must arrive as abajo with repeticion 2, the up event as arriba
    // with 0, and KEYCODE_A must add nothing.
    act.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 2))
    act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED))
    act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
    assertEquals(listOf(
      mapOf("keyCode" to KeyEvent.KEYCODE_PROG_RED, "accion" to "abajo", "repeticion" to 2),
      mapOf("keyCode" to KeyEvent.KEYCODE_PROG_RED, "accion" to "arriba", "repeticion" to 0),
    ), eventos("onTecla").map { it.datos })
  }

  @Test fun botonInicioSoloConLaAccionDeInicio() {
    arrancar()
    control!!.newIntent(Intent("otra.accion"))
    assertEquals(0, eventos("onBotonInicio").size)
    control!!.newIntent(Intent(Inicio.ACCION_INICIO))
    assertEquals(1, eventos("onBotonInicio").size)
  }

  @Test fun alPausarQuedaListo() {
    Inicio.ponerAlias(RuntimeEnvironment.getApplication(), true)
    arrancar()
    assertEquals(1, arranques()!!.split(',').size)
    control!!.pause()
    assertNull(arranques())
  }

  @Test fun destruidoLasTeclasNoLleganANadie() {
    arrancar()
    // The AppContext is kept before destroy, so its event list can still be read afterwards.
    val js = act.appContext
    control!!.pause().stop().destroy()
    act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED))
    assertEquals(0, js.eventos.count { it.nombre == "onTecla" })
  }
}
