/*
 * Casts the given view to VlcPlayerView and calls its soltar(); any other view type throws
 * ClassCastException.
 */
package expo.modules.vlcplayer

import android.view.View

public class AlDestruirVista : Function1<View, Unit> {
    override fun invoke(view: View) {
        (view as VlcPlayerView).soltar()
    }
}
