/*
 * Returns the KType of a nullable Boolean, built by typeOf on every call.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object TipoPropReatar : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Boolean?>()
    }
}
