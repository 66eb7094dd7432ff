/*
 * Stores the string in the view's chroma, turning null into an empty string.
 */
package expo.modules.vlcplayer

internal object SetterChroma : Function2<VlcPlayerView, String?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: String?,
  ) {
    vista.chroma = v ?: ""
  }
}
