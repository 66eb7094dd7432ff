/*
 * Returns the KType of a nullable String, built by typeOf on every call.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object TipoPropAgente : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String?>()
    }
}
