package expo.modules.vlcplayer

class VlcPlayerModuleDefinitionLambda20InlinedOnDestroy1 : Function0<Unit> {
    override fun invoke() {
        // Runs when the module is destroyed, independent of any single view.
        MotorVlc.liberar()
    }
}
