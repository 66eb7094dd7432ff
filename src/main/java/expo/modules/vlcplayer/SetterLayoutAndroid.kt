/*
 * Stores the Boolean in the view's usarLayoutAndroid, where null counts as true.
 */
package expo.modules.vlcplayer

internal object SetterLayoutAndroid : Function2<VlcPlayerView, Boolean?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Boolean?,
  ) {
    vista.usarLayoutAndroid = v ?: true
  }
}
