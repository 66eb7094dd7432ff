/*
 * Casts the given view to VlcPlayerView and calls its montar(); any other view type throws
 * ClassCastException.
 */
package expo.modules.vlcplayer

import android.view.View

public class AlActualizarProps : Function1<View, Unit> {
    override fun invoke(view: View) {
        (view as VlcPlayerView).montar()
    }
}
