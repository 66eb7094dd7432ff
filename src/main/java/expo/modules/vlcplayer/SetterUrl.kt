package expo.modules.vlcplayer

// Setters de propiedades: cada uno recibe (vista, valor) y aplica la config a la vista.
internal object SetterUrl : Function2<VlcPlayerView, String?, Unit> {
  override fun invoke(
    vista: VlcPlayerView,
    s: String?,
  ) {
    // Null is passed on unchanged; no default is applied here.
    vista.reproducir(s)
  }
}
