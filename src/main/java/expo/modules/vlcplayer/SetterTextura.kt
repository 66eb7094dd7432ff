/*
 * Sets usarTextura only when the value is exactly true, so both null and false give false.
 */
package expo.modules.vlcplayer

internal object SetterTextura : Function2<VlcPlayerView, Boolean?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Boolean?,
  ) {
    vista.usarTextura = v == true
  }
}
