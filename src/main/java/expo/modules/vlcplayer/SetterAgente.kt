/*
 * Stores the string in the view's agente, turning null into an empty string.
 */
package expo.modules.vlcplayer

internal object SetterAgente : Function2<VlcPlayerView, String?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: String?,
  ) {
    vista.agente = v ?: ""
  }
}
