package expo.modules.vlcplayer

/** Elige la pista de subtítulos por índice. */
object FuncionElegirSubtitulo : Function1<Array<Any?>, Unit> {
  override fun invoke(allArgs: Array<Any?>) {
    // Only the first argument is read; 1.9 truncates to 1.
    val index = (allArgs[0] as Number).toInt()
    MotorVlc.elegirSubtitulo(index)
  }
}
