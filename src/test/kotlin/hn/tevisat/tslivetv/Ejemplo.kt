package hn.tevisat.tslivetv

import org.junit.Test

/** El arranque de la app bajo Robolectric: llama unas funciones de cada módulo como el lado JS. */
class Ejemplo : Base() {
  @Test fun arrancarLaApp() {
    arrancar()
    for ((modulo, funcion) in listOf(
      "CajaSistema" to "cajaSistemaVersion", "CajaSistema" to "teclasVigiladas",
      "CajaSistema" to "aliasDeInicio", "VlcPlayer" to "vlcVersionNativa", "VlcPlayer" to "vlcCarga",
    )) println("$modulo.$funcion() → ${llamar(modulo, funcion)}")
  }
}
