/*
 * Stores the string in the view's hw, so null falls back to "auto".
 */
package expo.modules.vlcplayer

internal object SetterHw : Function2<VlcPlayerView, String?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: String?,
  ) {
    vista.hw = v ?: "auto"
  }
}
