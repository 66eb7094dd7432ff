/*
 * Selects the subtitle track at args[0], truncated to Int; the promise is not touched.
 */
package expo.modules.vlcplayer

import expo.modules.kotlin.Promise

object FuncionElegirSubtituloConPromesa : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(
    allArgs: Array<Any?>,
    promise: Promise,
  ) {
    val index = (allArgs[0] as Number).toInt()
    MotorVlc.elegirSubtitulo(index)
  }
}
