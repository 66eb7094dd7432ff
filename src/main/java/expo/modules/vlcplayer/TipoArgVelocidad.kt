package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns Double's KType, while FuncionVelocidad accepts any Number and narrows it to Float.
 */
object TipoArgVelocidad : () -> KType {
  override fun invoke() = typeOf<Double>()
}
