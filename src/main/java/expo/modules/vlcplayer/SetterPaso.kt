/*
 * Stores the Int in the view's paso, so a null value becomes 0.
 */
package expo.modules.vlcplayer

internal object SetterPaso : Function2<VlcPlayerView, Int?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Int?,
  ) {
    vista.paso = v ?: 0
  }
}
