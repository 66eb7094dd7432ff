package expo.modules.vlcplayer

internal object VlcPlayerModuleDefinition18Setter2 : Function2<VlcPlayerView, Boolean?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    v: Boolean?,
  ) {
    // Null and false both disable it; only an explicit true enables.
    vista.usarTextura = v == true
  }
}
