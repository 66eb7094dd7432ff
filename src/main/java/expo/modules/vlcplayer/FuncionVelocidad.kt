/*
 * Reads the first argument as any Number and passes it to the engine as a Float.
 */
package expo.modules.vlcplayer

/** Ajusta la velocidad de reproducción. */
object FuncionVelocidad : Function1<Array<Any?>, Unit> {
  override fun invoke(allArgs: Array<Any?>) {
    val velocidad = (allArgs[0] as Number).toDouble()
    MotorVlc.velocidad(velocidad.toFloat())
  }
}
