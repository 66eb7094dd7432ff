/*
 * Returns the non-null KType of VlcPlayerView, built by typeOf on every call.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object TipoVista : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<VlcPlayerView>()
    }
}
