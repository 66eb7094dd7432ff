package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VlcPlayerModuleDefinitionLambda20AsyncFunction17 : () -> KType {
  /**
   * Returns the KType for Double, built on every call.
   */
  override fun invoke() = typeOf<Double>()
}
