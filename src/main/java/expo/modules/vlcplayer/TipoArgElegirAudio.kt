package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns Int's KType each time it is invoked, with no arguments.
 */
object TipoArgElegirAudio : () -> KType {
  override fun invoke() = typeOf<Int>()
}
