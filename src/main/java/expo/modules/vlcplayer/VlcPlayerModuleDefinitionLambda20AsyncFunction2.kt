package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VlcPlayerModuleDefinitionLambda20AsyncFunction2 : () -> KType {
  /**
   * Returns the KType for String, built on every call.
   */
  override fun invoke() = typeOf<String>()
}
