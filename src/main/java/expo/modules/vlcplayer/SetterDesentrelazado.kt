/*
 * Stores the string in the view's desentrelazado, so null falls back to "yadif".
 */
package expo.modules.vlcplayer

internal object SetterDesentrelazado : Function2<VlcPlayerView, String?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: String?,
  ) {
    vista.desentrelazado = v ?: "yadif"
  }
}
