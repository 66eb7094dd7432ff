package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns String's KType each time it is invoked, with no arguments.
 */
object TipoArgProbarUrl : () -> KType {
  override fun invoke() = typeOf<String>()
}
