/*
 * Stores the Boolean in the view's redibujoAlSoltar, where a null value counts as true.
 */
package expo.modules.vlcplayer

internal object SetterRedibujoAlSoltar : Function2<VlcPlayerView, Boolean?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Boolean?,
  ) {
    vista.redibujoAlSoltar = v ?: true
  }
}
