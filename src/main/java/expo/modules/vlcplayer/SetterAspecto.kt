/*
 * Stores aspecto, with null becoming "original", then calls the view's aplicarAspecto() at once.
 */
package expo.modules.vlcplayer

internal object SetterAspecto : Function2<VlcPlayerView, String?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: String?,
  ) {
    vista.aspecto = v ?: "original"
    vista.aplicarAspecto()
  }
}
