/*
 * Stores the Boolean in the view's silencio, where null counts as false.
 */
package expo.modules.vlcplayer

internal object SetterSilencio : Function2<VlcPlayerView, Boolean?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Boolean?,
  ) {
    vista.silencio = v ?: false
  }
}
