/*
 * Stores the Int in the view's modoSoltado, so a null value becomes 0.
 */
package expo.modules.vlcplayer

internal object SetterModoSoltado : Function2<VlcPlayerView, Int?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Int?,
  ) {
    vista.modoSoltado = v ?: 0
  }
}
