package expo.modules.vlcplayer

internal object VlcPlayerModuleDefinition18Setter11 : Function2<VlcPlayerView, Int?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Int?,
  ) {
    // A missing value becomes 0, never null, before reaching the view.
    vista.modoSoltado = v ?: 0
  }
}
