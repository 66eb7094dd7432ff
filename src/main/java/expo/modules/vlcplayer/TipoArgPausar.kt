/*
 * Singleton that supplies the Kotlin type Boolean, matching the cast in FuncionPausar.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object TipoArgPausar : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Boolean>()
    }
}
