/*
 * Singleton that supplies the Kotlin type Double, which FuncionSaltarA reads as a Number.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object TipoArgSaltarA : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Double>()
    }
}
