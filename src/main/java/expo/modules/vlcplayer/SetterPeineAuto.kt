/*
 * Stores the Boolean in the view's peineAuto, where null counts as true.
 */
package expo.modules.vlcplayer

internal object SetterPeineAuto : Function2<VlcPlayerView, Boolean?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Boolean?,
  ) {
    vista.peineAuto = v ?: true
  }
}
