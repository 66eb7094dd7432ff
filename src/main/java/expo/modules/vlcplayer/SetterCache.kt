/*
 * Stores the Int in the view's cacheMs, so a null value becomes 0.
 */
package expo.modules.vlcplayer

internal object SetterCache : Function2<VlcPlayerView, Int?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Int?,
  ) {
    vista.cacheMs = v ?: 0
  }
}
