/*
 * Sets playback speed from args[0], widened to Double then narrowed to Float; the promise is not
 * touched.
 */
package expo.modules.vlcplayer

import expo.modules.kotlin.Promise

object FuncionVelocidadConPromesa : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(
    allArgs: Array<Any?>,
    promise: Promise,
  ) {
    val velocidad = (allArgs[0] as Number).toDouble()
    MotorVlc.velocidad(velocidad.toFloat())
  }
}
